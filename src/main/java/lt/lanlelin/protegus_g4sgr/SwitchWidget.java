/*
 * Draws home-screen widgets that each show one switch's name and an on or off icon, and open
 * SwitchActionActivity when tapped. One preferences file named after the class maps each widget id
 * to a switch id and a type; a second, per-switch file holds the name, state, icon number and
 * program id. refreshWidgetsForProgram finds widgets whose switch has a given program id and hands
 * them to updateWidgetState. That method saves the new state and broadcasts an update, so onUpdate
 * and updateWidget redraw from the saved values. onDeleted removes both records.
 */
package lt.lanlelin.protegus_g4sgr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.File;

import lt.lanlelin.protegus_g4sgr.activities.SwitchActionActivity;
import lt.lanlelin.protegus_g4sgr.util.AppLogger;

/** Implementation of App Widget functionality. */
public class SwitchWidget extends AppWidgetProvider {

  private static void log(String msg) {
  }

  /**
   * Looks up the switch id at "w<id>" and the type at "w<id>_t". Switch data lives in its own
   * file, with "." + type appended for type 1. Example: widget 5, switch 12, type 1 reads file
   * "lt.lanlelin.protegus_g4sgr.SwitchWidget.12.1".
   */
  static void updateWidget(
      Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    log("UPDATE: Widget " + appWidgetId);

    SharedPreferences sharedPrefs = context.getSharedPreferences(
            "lt.lanlelin.protegus_g4sgr.SwitchWidget",
            Context.MODE_PRIVATE);

    int swtchId = sharedPrefs.getInt("w" + appWidgetId, 0);
    int type = sharedPrefs.getInt("w" + appWidgetId + "_t", 0);

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);

    // A widget with no saved switch id gets no views pushed, so it keeps whatever the host already
    // shows.
    if (swtchId == 0)
      return;
    else {
      SharedPreferences swtchPreferences = null;
      if (type == 0)
        swtchPreferences = context.getSharedPreferences(
          "lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId,
          Context.MODE_PRIVATE);
      else if (type == 1)
        swtchPreferences = context.getSharedPreferences(
          "lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId + "." + type,
          Context.MODE_PRIVATE);
      // Any type other than 0 or 1 has no switch file, so the widget is not drawn.
      if (swtchPreferences == null)
        return;
      views.setTextViewText(R.id.appwidget_text, swtchPreferences.getString("switch_name", "N/A"));

      // State and icon number fall back to off and "0" when the switch file lacks them.
      boolean state = swtchPreferences.getBoolean("pgm_state", false);

      String iconNum = swtchPreferences.getString("icon_number", "0");
      setWidgetIcon(views, state, iconNum, context);

      Intent widgetIntent = new Intent(context, SwitchActionActivity.class);
      widgetIntent.putExtra("icon_number", iconNum);
      widgetIntent.putExtra("widget_id", appWidgetId);
      widgetIntent.putExtra("is_on", state);
      widgetIntent.putExtra("item_id", swtchId);
      widgetIntent.putExtra("widget_type", type);
      widgetIntent.setAction("handleWidget");
      // Intent matching ignores extras, so PendingIntents for different widgets are kept apart
      // only by this request code; with flags 0, a matching one is reused with its first extras.
      PendingIntent pi  = PendingIntent.getActivity(
        context, AppLogger.getRequestCode(), widgetIntent, 0);
      views.setOnClickPendingIntent(R.id.widget_icon, pi);
      views.setOnClickPendingIntent(R.id.appwidget_text, pi);

      // Instruct the widget manager to update the widget
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  /**
   * Pushes a new program state to each placed widget whose switch file stores a pgm_id equal to
   * pgmId; switches without one (read as 0) are skipped. pgmId is unboxed for the comparison, so
   * it must not be null once such a switch is found. Example: widgets 5 and 8 map to switches with
   * pgm_id 3 and 4; pgmId 3 updates only widget 5.
   */
  public static void refreshWidgetsForProgram(Context context, Integer pgmId,
                                              boolean state, int iconNumber) {
    ComponentName thisWidget = new ComponentName(context.getPackageName(), SwitchWidget.class.getName());
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = widgetManager.getAppWidgetIds(thisWidget);

    SharedPreferences sharedPrefs = context.getSharedPreferences(
            "lt.lanlelin.protegus_g4sgr.SwitchWidget",
            Context.MODE_PRIVATE);

    for (final int appWidgetId : appWidgetIds) {
      int swtchId = sharedPrefs.getInt("w" + appWidgetId, 0);
      int type = sharedPrefs.getInt("w" + appWidgetId + "_t", 0);
      int swtchPgmId = 0;

      if (swtchId == 0) continue;
      SharedPreferences swtchPreferences = null;

      if (type == 0)
        swtchPreferences = context.getSharedPreferences(
          "lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId,
          Context.MODE_PRIVATE);
      else if (type == 1)
        swtchPreferences = context.getSharedPreferences(
          "lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId + "." + type,
          Context.MODE_PRIVATE);
      if (swtchPreferences != null)
        swtchPgmId = swtchPreferences.getInt("pgm_id", 0);

      if (swtchPgmId == 0)
        log("Nerastas pgm id");
      else if (swtchPgmId == pgmId)
        updateWidgetState(context, appWidgetId, state, iconNumber);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    log("Widget deleted.");
    for (int appWidgetId : appWidgetIds) {
      log("Widget: " + appWidgetId);
      SharedPreferences sharedPreferences = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget", Context.MODE_PRIVATE);
      int swtchId = sharedPreferences.getInt("w" + appWidgetId, 0);
      int type = sharedPreferences.getInt("w" + appWidgetId + "_t", 0);
      SharedPreferences.Editor editor;

      if (swtchId != 0) {
        editor = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget", Context.MODE_PRIVATE).edit();
        editor.remove("w" + appWidgetId);
        editor.remove("w" + appWidgetId + "_t");
        editor.apply();

        // The file name follows the same type rule as updateWidget, so the file cleared is the one
        // that widget read.
        if (type == 0) {
          editor = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId, Context.MODE_PRIVATE).edit();
          editor.clear();
          editor.apply();
        } else if (type == 1) {
          editor = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId + "." + type, Context.MODE_PRIVATE).edit();
          editor.clear();
          editor.apply();
        }
      }
    }
  }

  @Override
  public void onDisabled(Context context) {
    log("Widget disabled");
  }

  @Override
  public void onEnabled(Context context) {
    log("Widget enabled");
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      updateWidget(context, appWidgetManager, appWidgetId);
    }
  }

  /**
   * Saves the state and icon number into the widget's switch file, then asks the provider to
   * redraw just that widget; nothing happens if the widget has no saved switch id. The icon number
   * is stored as a string because updateWidget reads it with getString, which would fail on an int
   * value.
   */
  public static void updateWidgetState(Context context, Integer appWidgetId, boolean state, int iconNumber) {
    log("Init update widget: " + appWidgetId);

    SharedPreferences sharedPreferences = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget", Context.MODE_PRIVATE);

    int swtchId = sharedPreferences.getInt("w" + appWidgetId, 0);
    int type = sharedPreferences.getInt("w" + appWidgetId + "_t", 0);
    SharedPreferences.Editor editor;

    if (swtchId == 0) {
      log("Preference ID = 0");
    } else {
      log("UPDATE_INIT: Switch ID is " + swtchId);

      if (type == 0) {
        editor = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId, Context.MODE_PRIVATE).edit();
        editor.putBoolean("pgm_state", state);
        editor.putString("icon_number", String.valueOf(iconNumber));
        // apply updates the in-memory preferences at once, so the redraw triggered below sees the
        // new values even while the disk write is pending.
        editor.apply();
      } else if (type == 1) {
        editor = context.getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget." + swtchId + "." + type, Context.MODE_PRIVATE).edit();
        editor.putBoolean("pgm_state", state);
        editor.putString("icon_number", String.valueOf(iconNumber));
        editor.apply();
      }

      // Kvieciam onUpdate, kad persipieintu widgetai.
      Intent intent = new Intent(context, SwitchWidget.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // AppWidgetProvider routes ACTION_APPWIDGET_UPDATE to onUpdate with the ids in
      // EXTRA_APPWIDGET_IDS, so only this widget is rebuilt.
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
      context.sendBroadcast(intent);
    }
  }

  /**
   * Uses a custom icon from app storage when one exists, else a built-in on or off drawable.
   * Example: icon number "3" with state on looks for <files dir>/switch_icons/3/on/icon.png.
   */
  private static void setWidgetIcon(RemoteViews views, boolean state, String iconNum, Context context) {
    boolean iconSet = false;
    File checkFile;
    // setImageViewIcon and Icon need API 23, so older devices always get the built-in drawables.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checkFile = new File(context.getFilesDir() + "/switch_icons/" + iconNum);
      if (checkFile.exists() && checkFile.isDirectory()) {
        checkFile = new File(checkFile.getPath() + (state ? "/on" : "/off") + "/icon.png");
        if (checkFile.exists()) {
          Bitmap bitmap = BitmapFactory.decodeFile(checkFile.getPath());
          // A file that fails to decode leaves iconSet false, so the built-in drawable is used
          // instead.
          if (bitmap != null) {
            views.setImageViewIcon(R.id.widget_icon, Icon.createWithBitmap(bitmap));
            iconSet = true;
          }
        }
      }
    }

    if (!iconSet) {
      if (state)
        views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
      else
        views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_off);
    }
  }
}
