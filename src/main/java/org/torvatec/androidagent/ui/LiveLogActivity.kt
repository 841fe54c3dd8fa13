/*
 * Shows a live list of log events from LiveLogBus. onCreate seeds the adapter with the bus's
 * recent events. Between onStart and onStop, a listener appends each new event and hides the
 * empty-state text. It then tells the list about a single insert, or a full change when the
 * adapter dropped its oldest row. A toggle decides whether new rows scroll the list to the end,
 * and a clear button empties the adapter and shows the empty text again.
 */
package org.torvatec.androidagent.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.torvatec.androidagent.R
import org.torvatec.androidagent.net.LiveLogBus
import org.torvatec.androidagent.net.LogEvent

class LiveLogActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyText: TextView
    private lateinit var adapter: LiveLogAdapter
    private var autoScroll = true

    /**
     * Kept in one val so the same function instance is handed to both addListener and
     * removeListener.
     */
    private val listener: (LogEvent) -> Unit = { event ->
        val appendedIdx = adapter.append(event)
        emptyText.visibility = View.GONE
        if (appendedIdx >= 0) {
            adapter.notifyItemInserted(appendedIdx)
        } else {
            // The oldest row was evicted; full refresh.
            adapter.notifyDataSetChanged()
        }
        if (autoScroll) {
            // itemCount - 1 is the newest row; with 500 rows that is position 499.
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_log)

        recyclerView = findViewById(R.id.liveLogRecyclerView)
        emptyText = findViewById(R.id.liveLogEmptyText)

        adapter = LiveLogAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val initial = LiveLogBus.recent()
        adapter.replaceAll(initial)
        emptyText.visibility = if (initial.isEmpty()) View.VISIBLE else View.GONE
        if (initial.isNotEmpty()) {
            recyclerView.scrollToPosition(adapter.itemCount - 1)
        }

        val toggle = findViewById<Button>(R.id.autoScrollToggleButton)
        toggle.text = "Auto-scroll: ON"
        toggle.setOnClickListener {
            autoScroll = !autoScroll
            toggle.text = if (autoScroll) "Auto-scroll: ON" else "Auto-scroll: OFF"
            // Turning auto-scroll back on jumps to the newest row at once instead of waiting for
            // the next event.
            if (autoScroll) recyclerView.scrollToPosition(adapter.itemCount - 1)
        }

        findViewById<Button>(R.id.clearLiveLogButton).setOnClickListener {
            adapter.clear()
            emptyText.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        LiveLogBus.addListener(listener)
    }

    override fun onStop() {
        super.onStop()
        LiveLogBus.removeListener(listener)
    }
}
