/*
 * Robolectric tests drive the response quiz screen against an AceService that is created before
 * each test and stopped after it. They check what the screen shows, which activity it starts next,
 * and what the service's answers and supportRequests hold. Each test starts a screen with test and
 * event ids, acts on its views, then reads back text, the next started activity or the latest
 * popup, and polls with waitFor where the countdown is involved.
 */
package com.vallenix.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import aceservice.AceService;

@RunWith(RobolectricTestRunner.class)
public class responseTest
{
	AceService service;

	@Before
	public void startService() throws Exception
	{
		// The port comes from the https.proxyPort system property; if that property is unset,
		// unboxing the null Integer throws NullPointerException.
		service = new AceService(Integer.getInteger("https.proxyPort"));
	}

	@After
	public void stopService() throws Exception
	{
		// Closing frees the port so that the next test's service can listen on it again.
		service.stop();
	}

	private static response start(String testid, String eventid)
	{
		// The ids travel as string extras, as dashboard sends them; setup() then takes the screen
		// through create, start and resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), response.class).putExtra("testid", testid).putExtra("eventid", eventid);
		return Robolectric.buildActivity(response.class, intent).setup().get();
	}

	private static String text(response screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String options(response screen)
	{
		RadioGroup group = (RadioGroup) screen.findViewById(R.id.responseradioanswer);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++)
		{
			// Every text except the first gets a leading comma, so five buttons give, for example,
			// "32,36,40,48,Skip".
			texts.append(i == 0 ? "" : ",").append(((RadioButton) group.getChildAt(i)).getText());
		}
		return texts.toString();
	}

	/**
	 * Options are picked by child index, so option 1 on the first question is the second button,
	 * "36"; the click on next then submits it.
	 */
	private static void answer(response screen, int option)
	{
		((RadioButton) ((RadioGroup) screen.findViewById(R.id.responseradioanswer)).getChildAt(option)).performClick();
		screen.findViewById(R.id.responsebtnnext).performClick();
	}

	private static String nextStarted(response screen)
	{
		// Robolectric removes each intent it returns, so a null result means nothing has been
		// started since the last call.
		Intent started = shadowOf(screen).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 100 times with 100 ms sleeps, about ten seconds, before failing with "timed
		// out". Idling the main looper each round lets posted work, such as countdown ticks, run.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 100);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static PopupWindow reportBugs(response screen, int presses)
	{
		for (int i = 0; i < presses; i++)
		{
			screen.findViewById(R.id.BtnReportBug).performClick();
		}
		// Returns the latest popup of the whole application, or null if none has been shown yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void startShowsFirstQuestionAndCountdown() throws Exception
	{
		response screen = start("1", "1");

		assertEquals("Quantitative Aptitude", text(screen, R.id.subname));
		assertEquals("1", text(screen, R.id.responsequeststart));
		assertEquals("5", text(screen, R.id.responsequestend));
		assertEquals("What is 15% of 240?", text(screen, R.id.responsequestion));
		assertEquals("32,36,40,48,Skip", options(screen));
		// The label must reach a value between 0:59:50 and 0:59:59, so this test starts with about
		// an hour left.
		waitFor(() -> text(screen, R.id.responseremainingtime).matches("0:59:5\\d"));
	}

	@Test
	public void durationAlarmReachesTheReceiver() throws Exception
	{
		response screen = start("1", "1");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm's pending intent targets MyBroadcastReceiver and fires more than 3590 seconds
		// ahead, which is about the hour the countdown shows.
		assertEquals(MyBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 3590 * 1000L);

		// Sending the pending intent and idling the looper delivers the broadcast, and its
		// receiver then shows the toast.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your test time is over", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextSavesTheAnswerAndWalksBothSubjectsToComplete()
	{
		response screen = start("1", "1");
		answer(screen, 1);
		// Option 1 saves "36" for question 101 under test "1" and moves the counter to 2.
		assertEquals("36", service.answers.get("1").get("101"));
		assertEquals("2", text(screen, R.id.responsequeststart));

		for (int q = 2; q <= 5; q++)
		{
			answer(screen, 0);
		}
		// After five answers the second subject begins at question 1, and its option list has no
		// Skip entry.
		assertEquals("Verbal Ability", text(screen, R.id.subname));
		assertEquals("1", text(screen, R.id.responsequeststart));
		assertEquals("plentiful,scarce,narrow,silent", options(screen));
		for (int q = 1; q <= 4; q++)
		{
			answer(screen, 0);
		}
		// Nine answers start nothing. The tenth, on the last question, leaves 10 saved answers and
		// opens complete.
		assertNull(nextStarted(screen));
		answer(screen, 0);
		assertEquals(10, service.answers.get("1").size());
		assertEquals(complete.class.getName(), nextStarted(screen));
	}

	@Test
	public void nextStaysOnTheQuestionWhenTheAnswerIsNotSaved() throws Exception
	{
		response screen = start("1", "1");
		for (int q = 1; q <= 4; q++)
		{
			answer(screen, 0);
		}
		service.stop();
		answer(screen, 1);
		// With the service down, the fifth answer is not saved and the screen stays on question 5.
		assertEquals("5", text(screen, R.id.responsequeststart));

		// The new service starts with no answers. Pressing next alone, with option 1 still chosen,
		// saves "8" for question 105 and moves on to the second subject.
		startService();
		screen.findViewById(R.id.responsebtnnext).performClick();
		assertEquals("8", service.answers.get("1").get("105"));
		assertEquals("Verbal Ability", text(screen, R.id.subname));
		assertNull(nextStarted(screen));
	}

	@Test
	public void nextNeedsAnOptionAndANetwork()
	{
		response screen = start("1", "1");
		// Pressing next with no option chosen shows the Mandatory dialog and sends nothing.
		screen.findViewById(R.id.responsebtnnext).performClick();
		assertEquals("Mandatory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(service.answers.isEmpty());

		// With no active network, the next press shows the connection dialog instead of saving.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		answer(screen, 0);
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(service.answers.isEmpty());
	}

	@Test
	public void reportBugSavesTheCorrectAnswerAndTheTenthOpensSupport() throws Exception
	{
		response screen = start("1", "1");
		// A bug report that opens no popup still saves the correct answer, "36" for question 101,
		// and advances like next.
		assertNull(reportBugs(screen, 1));
		assertEquals("36", service.answers.get("1").get("101"));
		assertEquals("2", text(screen, R.id.responsequeststart));

		service.stop();
		// The press made while the service is down does not count. The popup comes on the eleventh
		// press, the tenth that reached the service.
		assertNull(reportBugs(screen, 1));
		startService();
		assertNull(reportBugs(screen, 8));
		assertTrue(reportBugs(screen, 1).isShowing());
	}

	@Test
	public void reportBugOnTheLastQuestionOpensComplete()
	{
		response screen = start("1", "1");
		for (int q = 1; q <= 5; q++)
		{
			answer(screen, 0);
		}
		// Bug reports step through the second subject. The fifth, on its last question, opens
		// complete.
		assertNull(reportBugs(screen, 4));
		assertNull(nextStarted(screen));
		reportBugs(screen, 1);
		assertEquals(complete.class.getName(), nextStarted(screen));
	}

	@Test
	public void supportFormNeedsAllFieldsThenSendsAndReturnsToDashboard()
	{
		response screen = start("1", "1");
		PopupWindow form = reportBugs(screen, 10);
		form.getContentView().findViewById(R.id.closesupport).performClick();
		assertFalse(form.isShowing());

		// Another press brings the form back. With the description empty, sending only shows a
		// toast and records nothing.
		form = reportBugs(screen, 1);
		((EditText) form.getContentView().findViewById(R.id.subject)).setText("Asha");
		((EditText) form.getContentView().findViewById(R.id.mobile)).setText("9876543210");
		form.getContentView().findViewById(R.id.btnsupport).performClick();
		assertEquals("Kindly fill all the details", ShadowToast.getTextOfLatestToast());
		assertTrue(service.supportRequests.isEmpty());

		((EditText) form.getContentView().findViewById(R.id.desc)).setText("Question 4 has two right options");
		form.getContentView().findViewById(R.id.btnsupport).performClick();
		// The text typed in the subject field reaches the service under the key "name".
		assertEquals("Asha", service.supportRequests.get(0).get("name"));
		assertEquals("9876543210", service.supportRequests.get(0).get("mobile"));
		assertEquals("Question 4 has two right options", service.supportRequests.get(0).get("desc"));
		assertEquals("Thank You for your candid feedback", ShadowToast.getTextOfLatestToast());
		assertEquals(dashboard.class.getName(), nextStarted(screen));
	}

	@Test
	public void shareSendsTheQuestionAndItsOptions()
	{
		response screen = start("1", "1");
		screen.findViewById(R.id.sharebtn).performClick();

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The share button starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is a header, the question, then one lettered line per option; the Skip
		// button is not listed.
		assertEquals("[CAT Question]\nWhat is 15% of 240?\nA : 32\nB : 36\nC : 40\nD : 48", send.getStringExtra(Intent.EXTRA_TEXT));

		// Test 3 in event 2 opens on a question with two options, so only the A and B lines
		// follow.
		response twoOptions = start("3", "2");
		twoOptions.findViewById(R.id.sharebtn).performClick();
		send = shadowOf(twoOptions).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[CAT Question]\nThe Earth revolves around the Sun.\nA : True\nB : False", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAsksBeforeLeavingForTheDashboard()
	{
		response screen = start("1", "1");
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert !!", shadowOf(dialog).getTitle().toString());
		// The negative button only closes the dialog, while the positive one starts dashboard and
		// finishes this screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted(screen));
		assertFalse(screen.isFinishing());

		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dashboard.class.getName(), nextStarted(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void countdownRunsOutAndOpensComplete() throws Exception
	{
		response screen = start("2", "1");
		// Test 2's time must run out within waitFor's ten seconds. The label first reads Time
		// Expired, and complete is started after that.
		waitFor(() -> text(screen, R.id.responseremainingtime).equals("Time Expired"));
		waitFor(() -> complete.class.getName().equals(nextStarted(screen)));
	}

	@Test
	public void unknownEventShowsTheServiceFaultAndClosesTheTest()
	{
		// The service rejects event 99 with a fault, and the screen shows the fault's text as a
		// toast before finishing.
		response screen = start("1", "99");
		assertTrue(ShadowToast.showedToast("Event not found"));
		assertTrue(screen.isFinishing());
	}
}
