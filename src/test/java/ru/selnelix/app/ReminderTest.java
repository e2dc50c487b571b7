/*
 * Checks reminders: each test passes the JSON task list and two flags to call("reminders", ...),
 * then inspects the alarm Robolectric recorded and, through fire, the notifications posted.
 */
package ru.selnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppHost {
  /**
   * The dates come from LocalDate.now(), so they stay relative to the run day: one task is
   * overdue, one is due today with insurance true, and one is five days ahead.
   */
  static final String TASKS = "[{\"title\":\"Замена масла\",\"due\":\"" + LocalDate.now().minusDays(1) + "\",\"insurance\":false},"
      + "{\"title\":\"ОСАГО\",\"due\":\"" + LocalDate.now() + "\",\"insurance\":true},"
      + "{\"title\":\"Шины\",\"due\":\"" + LocalDate.now().plusDays(5) + "\",\"insurance\":false}]";

  ShadowAlarmManager alarms() {
    return shadowOf(activity.getSystemService(AlarmManager.class));
  }

  /** Fires the scheduled alarm and gives back what was posted. */
  java.util.List<Notification> fire() throws Exception {
    // Sending the recorded PendingIntent only queues work; idling the main looper runs it, so the
    // notifications exist before they are read.
    alarms().peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test public void dueRemindersArePostedWhenTheAlarmFires() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    call("reminders", TASKS, true, false);
    assertNotNull(alarms().peekNextScheduledAlarm());
    java.util.List<Notification> posted = fire();
    // Of the three tasks, yesterday's and today's are posted and the one five days ahead is not;
    // the second, with insurance true, goes to the "insurance" channel.
    assertEquals(2, posted.size());
    assertEquals("Замена масла", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("insurance", posted.get(1).getChannelId());
    // Firing leaves a next alarm scheduled.
    assertNotNull(alarms().peekNextScheduledAlarm());
  }

  @Test public void digestPostsOneNotification() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    call("reminders", TASKS, true, true);
    assertEquals(1, fire().size());
  }

  @Test public void disabledOrUnreadableRemindersScheduleNothing() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    call("reminders", TASKS, true, false);
    // The false call cancels the alarm the preceding true call set.
    call("reminders", TASKS, false, false);
    assertNull(alarms().peekNextScheduledAlarm());
    // Text that is not a JSON list also leaves no alarm.
    call("reminders", "{не список", true, false);
    assertNull(alarms().peekNextScheduledAlarm());
    // No alarm has fired, and the "insurance" channel does not exist.
    assertNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("insurance"));
  }
}
