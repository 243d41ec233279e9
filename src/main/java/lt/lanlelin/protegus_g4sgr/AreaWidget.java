/*
 * Draws home screen widgets that each show one area's name and state icon, and opens
 * AreaActionActivity when one is tapped. A widget finds its area through "w<widget id>" in the
 * AreaWidget file, and a per-area file holds the area's name, status and flags.
 * WidgetConfigureActivity and refreshWidgetsForArea fill that file through saveArea, and
 * updateWidget redraws from it. onDeleted drops both the mapping and the area file.
 */
package lt.lanlelin.protegus_g4sgr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import lt.lanlelin.protegus_g4sgr.activities.AreaActionActivity;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

/**
 * Home screen widget of one area. "w<id>" in the AreaWidget preferences holds the area id; the
 * area's own file, AreaWidget.<area id>, holds what the widget shows.
 */
public class AreaWidget extends AppWidgetProvider {
  private static final String PREFS = "lt.lanlelin.protegus_g4sgr.AreaWidget";

  /** The drawable of an area state ("1" online ... "7" alarm); the alarm one while alarmed. */
  public static int getStateIcon(String status, boolean alarmed) {
    // Alarm wins over status: status "3" with alarmed true still gives the alarm icon.
    if (alarmed) {
      return R.drawable.icon_event_alarm;
    }
    switch (status) {
      case "1": return R.drawable.icon_event_online;
      case "2": return R.drawable.icon_event_offline;
      case "3": return R.drawable.icon_status_armed;
      case "4": return R.drawable.icon_status_disarmed;
      case "5": return R.drawable.icon_status_stay;
      case "6": return R.drawable.icon_status_sleep;
      case "7": return R.drawable.icon_event_alarm;
      // Any other status falls back to the launcher icon, including the "" that an area with no
      // saved state reads as.
      default: return R.mipmap.ic_launcher;
    }
  }

  static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    int areaId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("w" + appWidgetId, 0);
    // 0 means the widget was never configured.
    if (areaId == 0) {
      return;
    }
    // The area file is keyed by area id, not widget id, so all widgets of the same area read one
    // file.
    SharedPreferences area = context.getSharedPreferences(PREFS + "." + areaId, Context.MODE_PRIVATE);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);
    views.setTextViewText(R.id.appwidget_text, area.getString("area_name", "N/A"));
    views.setImageViewResource(R.id.widget_icon, getStateIcon(area.getString("status", ""), area.getBoolean("alarmed", false)));

    Intent widgetIntent = new Intent(context, AreaActionActivity.class);
    widgetIntent.putExtra("widget_id", appWidgetId);
    widgetIntent.putExtra("item_id", areaId);
    // Both the icon and the text get this intent, which carries widget_id and item_id so that
    // AreaActionActivity can refresh this widget afterwards.
    PendingIntent pi = PendingIntent.getActivity(context, AppLogger.getRequestCode(), widgetIntent, 0);
    views.setOnClickPendingIntent(R.id.widget_icon, pi);
    views.setOnClickPendingIntent(R.id.appwidget_text, pi);
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /** Stores the area's new state for every widget of that area and redraws them. */
  public static void refreshWidgetsForArea(Context context, int areaId, boolean alarmed, int status,
                                           boolean boundToPgm, boolean pgmEnabled) {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, AreaWidget.class));
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    for (int appWidgetId : appWidgetIds) {
      // Widgets are matched by their stored area id. Passing a null name to saveArea keeps the
      // label chosen at configuration.
      if (sharedPrefs.getInt("w" + appWidgetId, 0) == areaId) {
        saveArea(context, areaId, null, String.valueOf(status), alarmed, boundToPgm, pgmEnabled);
        updateWidget(context, widgetManager, appWidgetId);
      }
    }
  }

  /** Writes the area's file; a null name keeps the stored one. */
  public static void saveArea(Context context, int areaId, String name, String status, boolean alarmed,
                              boolean boundToPgm, boolean pgmEnabled) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREFS + "." + areaId, Context.MODE_PRIVATE).edit();
    if (name != null) {
      editor.putString("area_name", name);
    }
    editor.putString("status", status);
    editor.putBoolean("alarmed", alarmed);
    editor.putBoolean("bound_to_pgm", boundToPgm);
    editor.putBoolean("pgm_enabled", pgmEnabled);
    editor.apply();
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      updateWidget(context, appWidgetManager, appWidgetId);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    for (int appWidgetId : appWidgetIds) {
      int areaId = sharedPrefs.getInt("w" + appWidgetId, 0);
      if (areaId != 0) {
        // Both the widget's mapping and its area's state file are removed. Unconfigured widgets,
        // mapped to area 0, have nothing stored.
        sharedPrefs.edit().remove("w" + appWidgetId).apply();
        context.getSharedPreferences(PREFS + "." + areaId, Context.MODE_PRIVATE).edit().clear().apply();
      }
    }
  }
}
