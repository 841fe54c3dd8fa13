package org.torvatec.androidagent;

public final class R {
  private R() {}

  public static final class color {
    public static int torvatec_blue = 0x7f050305;

    public static int torvatec_dark = 0x7f050306;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070090;

    public static int ic_launcher_foreground = 0x7f070091;

    private drawable() {}
  }

  public static final class id {
    public static int agentPortInput = 0x7f080047;

    public static int agentProtocolSwitch = 0x7f080048;

    public static int aiAnalysisButton = 0x7f080049;

    public static int analysisResultText = 0x7f08004f;

    public static int analysisStatusText = 0x7f080050;

    public static int apiHostInput = 0x7f080055;

    public static int apiPasswordInput = 0x7f080056;

    public static int apiPortInput = 0x7f080057;

    public static int apiUsernameInput = 0x7f080058;

    public static int authdPortInput = 0x7f08005c;

    public static int autoScrollToggleButton = 0x7f080061;

    public static int batterySwitch = 0x7f080064;

    public static int claudeApiKeyInput = 0x7f08007f;

    public static int claudeModelInput = 0x7f080080;

    public static int clearLiveLogButton = 0x7f080081;

    public static int customCaInput = 0x7f080096;

    public static int customYaraRulesInput = 0x7f080098;

    public static int deviceInfoSwitch = 0x7f0800a6;

    public static int deviceLabelInput = 0x7f0800a7;

    public static int enrollButton = 0x7f0800c4;

    public static int enrollPasswordInput = 0x7f0800c5;

    public static int enrollmentStatusText = 0x7f0800c6;

    public static int fetchAndAnalyzeButton = 0x7f0800ce;

    public static int fullSystemLogsSwitch = 0x7f0800de;

    public static int grantNotificationAccessButton = 0x7f0800e3;

    public static int hostInput = 0x7f0800f0;

    public static int installedAppsSwitch = 0x7f0800fb;

    public static int liveLogButton = 0x7f08010d;

    public static int liveLogEmptyText = 0x7f08010e;

    public static int liveLogRecyclerView = 0x7f08010f;

    public static int logFetchLimitInput = 0x7f080110;

    public static int networkStateSwitch = 0x7f080154;

    public static int notificationTextSwitch = 0x7f08015d;

    public static int notificationsSwitch = 0x7f080161;

    public static int portInput = 0x7f080183;

    public static int rawLogsText = 0x7f08018b;

    public static int startStopButton = 0x7f0801c9;

    public static int statusText = 0x7f0801ce;

    public static int systemLogPermissionStatusText = 0x7f0801d4;

    public static int testEventButton = 0x7f0801e3;

    public static int tlsSwitch = 0x7f0801f8;

    public static int trustAllSwitch = 0x7f080208;

    public static int yaraScanSwitch = 0x7f080220;

    private id() {}
  }

  public static final class layout {
    public static int activity_ai_analysis = 0x7f0b001c;

    public static int activity_live_log = 0x7f0b001d;

    public static int activity_main = 0x7f0b001e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_TorvatecAgent = 0x7f100274;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f120000;

    private xml() {}
  }
}
