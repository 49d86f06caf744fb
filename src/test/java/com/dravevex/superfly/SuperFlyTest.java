/*
 * Robolectric tests that start SuperFlyActivity through its launch intent, set its pickers
 * relative to the current clock, click Run, Cancel or the toggle, and then check the alarms, the
 * notification, the toasts, the stored settings, and the airplane-mode setting and broadcasts that
 * follow. Alarms are fired by sending their PendingIntents and idling the main looper, so the
 * receivers run inside the test. Their follow-up alarm can then be checked the same way. setUp
 * captures the JVM default time zone and tearDown restores it, because setLocalHour changes that
 * process-wide default.
 */
package com.dravevex.superfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.ads.AdView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as the launcher starts it: pickers set, views clicked, and the scheduled alarms
 * fired by sending their PendingIntents to the receivers registered in the manifest. The app reads
 * the real clock, so every time is chosen relative to now.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperFlyTest {
	/**
	 * One hour in milliseconds (3,600,000), used to turn hour offsets into due times.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private Application app;
	/**
	 * The default zone from before the test; setLocalHour replaces it, and later tests would
	 * otherwise run in that zone.
	 */
	private TimeZone timeZone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		timeZone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	private void setAirplaneMode(int on) {
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on);
	}

	private int airplaneMode() {
		// Falls back to -1 when the setting is absent, so an unset value can never pass as 0 or 1.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
	}

	/** Moves the default time zone so that the local hour is now the given one. */
	private void setLocalHour(int hour) {
		// The offset is derived from the UTC hour, so the result depends only on the real clock
		// and not on the current default zone.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Example: wanted hour 1 at UTC hour 15 gives (1 - 15 + 36) % 24 - 12 = 10, so the zone is
		// "GMT+10:00" and 15 + 10 wraps to 1. The +36 keeps the sum positive for any difference
		// down to -23, and the offset always falls in -12..+11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
	}

	private SuperFlyActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so its views are laid out
		// before the test reads them.
		return Robolectric.buildActivity(SuperFlyActivity.class, intent).setup().get();
	}

	/** Sets the pickers to now plus the given hours and presses Run. */
	private void run(SuperFlyActivity activity, int onHoursFromNow, int offHoursFromNow) throws Exception {
		// Keeps clear of the minute's turn, so the app and the checks read the pickers' minute.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
			Thread.sleep(500);
		}
		// One Calendar serves both pickers, so both get the same minute.
		Calendar now = Calendar.getInstance();
		setPicker(activity, R.id.onTime, now, onHoursFromNow);
		setPicker(activity, R.id.offTime, now, offHoursFromNow);
		click(activity, R.id.runButton);
	}

	private void setPicker(SuperFlyActivity activity, int id, Calendar now, int hoursFromNow) {
		TimePicker picker = (TimePicker) activity.findViewById(id);
		// Adding 24 before the modulo keeps negative offsets in range. Example: hour 1 with -2
		// gives (1 - 2 + 24) % 24 = 23.
		picker.setCurrentHour((now.get(Calendar.HOUR_OF_DAY) + hoursFromNow + 24) % 24);
		picker.setCurrentMinute(now.get(Calendar.MINUTE));
	}

	private void click(SuperFlyActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work that the click posts to the main looper, such as toasts and dialogs,
		// before the test asserts on it.
		ShadowLooper.idleMainLooper();
	}

	private ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private List<ScheduledAlarm> alarms() {
		return alarmManager().getScheduledAlarms();
	}

	/** The only alarm pending: it is addressed to the receiver and due the given hours from now. */
	private void onlyAlarm(Class<?> receiver, long hoursFromNow) {
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		// The receiver is identified by the component class of the intent saved in the alarm's
		// PendingIntent.
		assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		long due = alarm.triggerAtTime - System.currentTimeMillis();
		// Pickers hold whole minutes, so the alarm lands at or before the exact offset. The
		// 61-second slack covers the seconds of now past that minute, which run() keeps below 55,
		// plus the time the test itself takes. With 0 hours, the alarm must already be due.
		assertTrue("due in " + due + " ms", due > hoursFromNow * HOUR - 61000 && due <= hoursFromNow * HOUR);
	}

	/** Takes the next alarm off the AlarmManager and sends its PendingIntent, as it does when due. */
	private void fireNextAlarm() throws Exception {
		// getNextScheduledAlarm also takes the alarm off the shadow's list, so a following
		// onlyAlarm sees only what the receiver scheduled.
		alarmManager().getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks the notification up by the id R.string.app_name; it is null when none is posted
		// under that id.
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	private String notificationText() {
		// Inflates the notification's RemoteViews so the text shown in its TextView can be read.
		View view = notification().contentView.apply(app, null);
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	private String hourMinute(int hoursFromNow) {
		Calendar now = Calendar.getInstance();
		// Builds text such as "5时7分", with the minute unpadded, matching the app's notification
		// text. Example: hour 23 with +2 gives 1.
		return (now.get(Calendar.HOUR_OF_DAY) + hoursFromNow + 24) % 24 + "时" + now.get(Calendar.MINUTE) + "分";
	}

	private Intent lastAirplaneBroadcast() {
		// Keeps the latest airplane-mode broadcast; it stays null if none was sent.
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private SharedPreferences settings() {
		return app.getSharedPreferences(SuperFlyActivity.SETTING_INFO, Context.MODE_PRIVATE);
	}

	@Test
	public void launcherOpensScreenWithDefaultTimesAndBanner() {
		SuperFlyActivity activity = launch();
		TimePicker onTime = (TimePicker) activity.findViewById(R.id.onTime);
		TimePicker offTime = (TimePicker) activity.findViewById(R.id.offTime);
		// The pickers open at 22:00 and 6:00 when nothing is stored.
		assertEquals(22, (int) onTime.getCurrentHour());
		assertEquals(0, (int) onTime.getCurrentMinute());
		assertEquals(6, (int) offTime.getCurrentHour());
		assertEquals(0, (int) offTime.getCurrentMinute());
		View banner = ((android.view.ViewGroup) activity.findViewById(R.id.adViewLayout)).getChildAt(0);
		assertTrue(banner instanceof AdView);
		int screenHeight = activity.getWindow().getDecorView().getHeight();
		for (View view : new View[] {onTime, offTime, activity.findViewById(R.id.runButton),
				activity.findViewById(R.id.cancelButton), activity.findViewById(R.id.toggleButton1), banner}) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
			// Each control must end within the window's height, so nothing is pushed off screen.
			assertTrue(at[1] + view.getHeight() <= screenHeight);
		}
		// Expects the banner's full 50-unit AdSize height, so the layout does not shrink it.
		assertEquals(50, banner.getHeight());
	}

	@Test
	public void toggleSwitchesAirplaneModeAndNotifications() {
		setAirplaneMode(1);
		SuperFlyActivity activity = launch();

		// With airplane mode on, the first toggle turns it off and also stores showNotification as
		// false; the second click reverses both.
		click(activity, R.id.toggleButton1);
		assertFalse(settings().getBoolean("showNotification", true));
		assertEquals(0, airplaneMode());
		assertFalse(lastAirplaneBroadcast().getBooleanExtra("state", true));
		assertEquals("飞行模式已关闭", ShadowToast.getTextOfLatestToast());

		click(activity, R.id.toggleButton1);
		assertTrue(settings().getBoolean("showNotification", false));
		assertEquals(1, airplaneMode());
		assertTrue(lastAirplaneBroadcast().getBooleanExtra("state", false));
		assertEquals("飞行模式已开启", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runRejectsEqualTimes() throws Exception {
		setAirplaneMode(0);
		SuperFlyActivity activity = launch();
		run(activity, 2, 2);
		assertEquals("开始时间和结束时间不能相同，请从新输入！", ShadowToast.getTextOfLatestToast());
		// No "ontimehour" key is stored, which shows that rejected times are never saved.
		assertFalse(settings().contains("ontimehour"));
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void runOutsideWindowSchedulesOnAlarmAndCountdown() throws Exception {
		setAirplaneMode(0);
		SuperFlyActivity activity = launch();
		run(activity, 2, 4);
		// The off hour is stored as 24-hour local time, wrapping past midnight.
		assertEquals((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 4) % 24, settings().getInt("offtimehour", -1));
		onlyAlarm(AlarmReceiver.class, 2);
		assertEquals(hourMinute(2) + "开启飞行模式！", notificationText());
		// The countdown reads 1h59 or 2h0, depending on the seconds elapsed in the current minute.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("1小时59分钟后开启飞行模式|2小时0分钟后开启飞行模式"));
	}

	@Test
	public void runInsideWindowAsksBeforeSwitchingOn() throws Exception {
		setAirplaneMode(0);
		// At noon the window lies within today; at 1 am it opened yesterday evening.
		for (int localHour : new int[] {12, 1}) {
			setLocalHour(localHour);
			SuperFlyActivity activity = launch();
			// On two hours ago and off in two hours puts now inside the window, so the app asks
			// first. Answering no moves the on alarm to tomorrow (22 hours ahead); answering yes
			// sets an on alarm that is due now.
			run(activity, -2, 2);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("现在已经过了，是否开启飞行模式？", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			onlyAlarm(AlarmReceiver.class, 22);
			assertEquals(hourMinute(-2) + "开启飞行模式！", notificationText());

			// Run again with the same picker values brings the dialog back for the positive
			// answer.
			click(activity, R.id.runButton);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			onlyAlarm(AlarmReceiver.class, 0);
		}
	}

	@Test
	public void runWithAirplaneModeOnSchedulesOffAlarm() throws Exception {
		setAirplaneMode(1);
		SuperFlyActivity activity = launch();
		// With airplane mode already on, only the off alarm is scheduled, due when the window
		// ends.
		run(activity, -3, 3);
		onlyAlarm(AlarmReceiver2.class, 3);
		assertEquals(hourMinute(3) + "关闭飞行模式！", notificationText());
		assertTrue(ShadowToast.getTextOfLatestToast().matches("2小时59分钟后关闭飞行模式|3小时0分钟后关闭飞行模式"));
	}

	@Test
	public void cancelRemovesBothAlarmsAndNotification() throws Exception {
		setAirplaneMode(0);
		SuperFlyActivity activity = launch();
		run(activity, 2, 4);
		// Running again with airplane mode on adds an off alarm beside the pending on alarm, so
		// Cancel is checked with both alarms present.
		setAirplaneMode(1);
		click(activity, R.id.runButton);
		assertEquals(2, alarms().size());

		click(activity, R.id.cancelButton);
		assertTrue(alarms().isEmpty());
		assertEquals("已取消飞行模式定时！", ShadowToast.getTextOfLatestToast());
		assertNull(notification());
	}

	@Test
	public void onAlarmSwitchesOnAndSchedulesOff() throws Exception {
		setAirplaneMode(0);
		SuperFlyActivity activity = launch();
		run(activity, 2, 5);
		onlyAlarm(AlarmReceiver.class, 2);
		// The on alarm switches airplane mode on and replaces itself with the off alarm, due 5
		// hours from now.
		fireNextAlarm();

		assertEquals(1, airplaneMode());
		assertTrue(lastAirplaneBroadcast().getBooleanExtra("state", false));
		onlyAlarm(AlarmReceiver2.class, 5);
		assertEquals(hourMinute(5) + "关闭飞行模式！", notificationText());
	}

	@Test
	public void offAlarmSwitchesOffAndSchedulesOn() throws Exception {
		setAirplaneMode(1);
		SuperFlyActivity activity = launch();
		// The off time comes before the on time here, so the off alarm fires first and schedules
		// the on alarm 6 hours out.
		run(activity, 6, 1);
		onlyAlarm(AlarmReceiver2.class, 1);
		fireNextAlarm();

		assertEquals(0, airplaneMode());
		assertFalse(lastAirplaneBroadcast().getBooleanExtra("state", true));
		onlyAlarm(AlarmReceiver.class, 6);
		assertEquals(hourMinute(6) + "开启飞行模式！", notificationText());
	}

	@Test
	public void tappingNotificationOpensApp() throws Exception {
		setAirplaneMode(1);
		run(launch(), -1, 1);
		// Sending the content intent stands in for a tap on the notification.
		notification().contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SuperFlyActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void storedMidnightHourReopensAsStored() {
		setAirplaneMode(1);
		SuperFlyActivity activity = launch();
		TimePicker onTime = (TimePicker) activity.findViewById(R.id.onTime);
		// Hour 0 is set directly on the picker, so the stored midnight value must reopen as 0
		// rather than be lost.
		onTime.setCurrentHour(0);
		onTime.setCurrentMinute(30);
		click(activity, R.id.runButton);

		TimePicker reopened = (TimePicker) launch().findViewById(R.id.onTime);
		assertEquals(0, (int) reopened.getCurrentHour());
		assertEquals(30, (int) reopened.getCurrentMinute());
	}

	@Test
	public void countdownTextLeavesOutZeroDaysAndHours() {
		SuperFlyActivity activity = launch();
		Calendar now = Calendar.getInstance();
		// 90061000 ms is 1 d 1 h 1 min 1 s, and 86700000 is 1 d 5 min, so a zero hour count is
		// dropped. 7200000 shows that the minutes always appear, and 30000 rounds down to 0
		// minutes.
		String[][] cases = {{"90061000", "1天1小时1分钟"}, {"86700000", "1天5分钟"}, {"7200000", "2小时0分钟"},
				{"30000", "0分钟"}};
		for (String[] c : cases) {
			Calendar target = (Calendar) now.clone();
			target.setTimeInMillis(now.getTimeInMillis() + Long.parseLong(c[0]));
			// All three calcTime copies must give the same text.
			assertEquals(c[1], new AlarmReceiver().calcTime(target, now));
			assertEquals(c[1], new AlarmReceiver2().calcTime(target, now));
			assertEquals(c[1], activity.calcTime(target, now));
		}
	}

	@Test
	public void timesAlreadyPassedMoveToTomorrow() throws Exception {
		setAirplaneMode(0);
		// Both times have already passed today, so the on alarm is due in 22 hours. Firing it sets
		// the off alarm 23 hours out, and firing that sets the next on alarm 22 hours out.
		run(launch(), -2, -1);
		onlyAlarm(AlarmReceiver.class, 22);
		fireNextAlarm();
		onlyAlarm(AlarmReceiver2.class, 23);
		fireNextAlarm();
		onlyAlarm(AlarmReceiver.class, 22);
	}

	@Test
	public void noNotificationWhileShowNotificationIsOff() throws Exception {
		setAirplaneMode(0);
		SuperFlyActivity activity = launch();
		// The toggle is clicked before Run; after both alarms fire, no notification may remain.
		click(activity, R.id.toggleButton1);
		run(activity, 2, 4);
		onlyAlarm(AlarmReceiver.class, 2);
		fireNextAlarm();
		onlyAlarm(AlarmReceiver2.class, 4);
		fireNextAlarm();
		assertNull(notification());
	}
}
