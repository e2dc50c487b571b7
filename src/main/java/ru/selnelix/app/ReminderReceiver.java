/*
 * Posts the page's reminders. MainActivity stores the tasks in the "notifications" preferences and
 * calls checkAndSchedule; one inexact alarm a day at 09:00 brings this receiver back to post the
 * tasks that are due.
 */
package ru.selnelix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
  private static final String REMINDERS = "reminders";
  private static final String INSURANCE = "insurance";

  /**
   * Cancels the pending alarm and, while reminders are enabled and there are tasks, sets the next
   * one. It posts nothing, so opening the app does not repeat notifications.
   */
  static void checkAndSchedule(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(
        new NotificationChannel(REMINDERS, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT));
    // The insurance channel exists only while some task is an insurance one.
    if (prefs.getBoolean("insurance", false)) {
      notifications.createNotificationChannel(
          new NotificationChannel(INSURANCE, "Страховка", NotificationManager.IMPORTANCE_HIGH));
    } else {
      notifications.deleteNotificationChannel(INSURANCE);
    }
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    PendingIntent check = PendingIntent.getBroadcast(context, 0,
        new Intent(context, ReminderReceiver.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    alarms.cancel(check);
    if (!prefs.getBoolean("enabled", false) || tasks(prefs).length() == 0) return;
    ZonedDateTime next = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault());
    if (!next.isAfter(ZonedDateTime.now())) next = next.plusDays(1);
    alarms.set(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), check);
  }

  /**
   * An unparsable value counts as no tasks.
   */
  private static JSONArray tasks(SharedPreferences prefs) {
    try {
      return new JSONArray(prefs.getString("tasks", "[]"));
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  /**
   * Posts each task whose due date is today or earlier, or one digest of them all, then sets the
   * alarm for the next day.
   */
  @Override public void onReceive(Context context, Intent intent) {
    checkAndSchedule(context);
    SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    if (!prefs.getBoolean("enabled", false)) return;
    JSONArray tasks = tasks(prefs);
    ArrayList<JSONObject> due = new ArrayList<>();
    for (int index = 0; index < tasks.length(); index++) {
      try {
        JSONObject task = tasks.getJSONObject(index);
        if (!LocalDate.parse(task.getString("due")).isAfter(LocalDate.now())) due.add(task);
      } catch (Exception ignored) { }
    }
    if (due.isEmpty()) return;
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    PendingIntent open = PendingIntent.getActivity(context, 0,
        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    if (prefs.getBoolean("digest", false)) {
      StringBuilder list = new StringBuilder();
      boolean insurance = false;
      for (JSONObject task : due) {
        if (list.length() > 0) list.append('\n');
        list.append(task.optString("title"));
        insurance |= task.optBoolean("insurance");
      }
      notifications.notify(0, build(context, insurance, "Напоминания: " + due.size(), list.toString(), open));
      return;
    }
    for (int index = 0; index < due.size(); index++) {
      JSONObject task = due.get(index);
      notifications.notify(index + 1, build(context, task.optBoolean("insurance"),
          task.optString("title"), "Срок: " + task.optString("due"), open));
    }
  }

  private static Notification build(Context context, boolean insurance, String title, String text, PendingIntent open) {
    return new Notification.Builder(context, insurance ? INSURANCE : REMINDERS)
        .setSmallIcon(R.drawable.icon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(open)
        .setAutoCancel(true)
        .build();
  }
}
