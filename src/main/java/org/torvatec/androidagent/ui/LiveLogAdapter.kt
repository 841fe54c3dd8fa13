/*
 * Holds LogEvent rows for a RecyclerView, capped at 500, and renders each one as monospace text.
 * The first line shows the local time and message id, the second the key=value fields, and the
 * text is coloured by severity. append adds a row and returns its index, or -1 when the oldest row
 * was dropped; the caller must send the matching notification. replaceAll and clear notify the
 * list themselves.
 */
package org.torvatec.androidagent.ui

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.torvatec.androidagent.net.LogEvent
import org.torvatec.androidagent.net.Severity

class LiveLogAdapter(
    private val events: MutableList<LogEvent> = mutableListOf(),
) : RecyclerView.Adapter<LiveLogAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    companion object {
        private const val MAX_ROWS = 500
        private val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val tv = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        tv.typeface = Typeface.MONOSPACE
        tv.textSize = 12f
        // Padding values are raw pixels, not dp.
        tv.setPadding(24, 12, 24, 12)
        return ViewHolder(tv)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ev = events[position]
        // Converts the timestamp to the device's time zone, so HH:mm:ss shows local wall-clock
        // time.
        val time = TIME_FMT.format(ev.timestamp.atZone(ZoneId.systemDefault()))
        // A field map of {a=1, b=2} becomes "a=1, b=2". An empty map leaves the second line blank.
        val fieldsLine = ev.fields.entries.joinToString(", ") { "${it.key}=${it.value}" }
        holder.text.text = "$time  [${ev.msgId}]\n$fieldsLine"
        holder.text.setTextColor(colorFor(ev.severity))
    }

    override fun getItemCount(): Int = events.size

    /** Append and trim to MAX_ROWS. Returns the inserted index, or -1 if a row was evicted. */
    fun append(event: LogEvent): Int {
        events.add(event)
        // The size is checked after adding. With 500 rows, the 501st event makes 501, the head row
        // is removed to get back to 500, and -1 is returned.
        return if (events.size > MAX_ROWS) {
            events.removeAt(0)
            -1
        } else {
            events.size - 1
        }
    }

    fun replaceAll(newEvents: List<LogEvent>) {
        events.clear()
        // Cap initial load at MAX_ROWS
        events.addAll(newEvents.takeLast(MAX_ROWS))
        notifyDataSetChanged()
    }

    fun clear() {
        events.clear()
        notifyDataSetChanged()
    }

    /**
     * Every value at or below Severity.ERROR is red. Values matching no branch fall through to the
     * same blue as NOTICE.
     */
    private fun colorFor(severity: Int): Int = when {
        severity <= Severity.ERROR -> Color.parseColor("#D32F2F")
        severity == Severity.WARNING -> Color.parseColor("#F57C00")
        severity == Severity.NOTICE -> Color.parseColor("#1976D2")
        severity == Severity.DEBUG -> Color.parseColor("#9E9E9E")
        else -> Color.parseColor("#1976D2") // info
    }
}
