/*
 * Runs a timed multiple-choice test screen that talks to a SOAP web service, making every call
 * synchronously on the UI thread. On creation it loads the event's subject ids, then questionbind
 * fetches the current question for the subject index stored under "i" in the "meera" preferences,
 * shows its options as radio buttons and, on the first bind, starts a once-a-second countdown. The
 * Next button saves the checked option through nextquestion, and the bug button saves the server's
 * correct answer through nextquestionforBUG. After a save, both either bind another question,
 * advance the subject index, or open the completion screen when time is up or the last subject
 * ends. ScalingDetect and scaleViewAndChildren resize layouts by screen size class.
 */
package com.vallenix.cat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Test-taking activity; the subject index "i" in the "meera" preferences is shared state that
 * questionbind, nextquestion and nextquestionforBUG all read, and that the two button handlers
 * advance or clear.
 */
@SuppressLint("NewApi")
public class response extends Activity
{
	/**
	 * Each SOAP action string below is this namespace followed by its method name, and each action
	 * is paired with the method name used to build its request.
	 */
	private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_NAME_SUBJECTBIND = "Subjectbind";
	private static final String SOAP_ACTION_SUBJECTBIND = "http://tempuri.org/Subjectbind";
	private static final String METHOD_NAME_SAVE_ANSWER = "SaveAnswer";
	private static final String SOAP_ACTION_SAVE_ANSWER = "http://tempuri.org/SaveAnswer";
	private static final String METHOD_NAME_COMPLETION = "completion";
	private static final String SOAP_ACTION_COMPLETION = "http://tempuri.org/completion";
	private static final String METHOD_NAME_CORRECT_ANSWER = "CorrectAnswer";
	private static final String SOAP_ACTION_CORRECT_ANSWER = "http://tempuri.org/CorrectAnswer";
	private static final String METHOD_NAME_SUPPORT_FORM_INSERT = "AceSupportforminsert";
	private static final String SOAP_ACTION_SUPPORT_FORM_INSERT = "http://tempuri.org/AceSupportforminsert";
	private static final String METHOD_NAME_SUBJECT_ID = "ACE_Subjectid";
	private static final String SOAP_ACTION_SUBJECT_ID = "http://tempuri.org/ACE_Subjectid";
	/**
	 * Counts successful questionbind calls, starting at 1, so only the first bind starts the
	 * countdown timer and later binds reuse it.
	 */
	int bindcount = 1;
	/**
	 * Remaining test time as hours, minutes and seconds, parsed on the first bind and counted down
	 * by the timer task.
	 */
	public int HH, MM, SS;
	/**
	 * sp is the private "meera" store holding the subject index "i", which survives restarts; sp1
	 * is the default store holding "userid" and "status".
	 */
	SharedPreferences sp, sp1;
	/**
	 * Filled once by subjectidbind in server order; the index "i" selects the subject sent with
	 * each bind and save.
	 */
	ArrayList<String> subjectids = new ArrayList<String>();
	String testid, eventid, subjectid;
	ImageButton img;
	TextView txt1, txt2, txtremainingtime, txtqueststart, txtquestend, txtquestion;
	/**
	 * Current question number: reset from qcompleted on every bind, incremented after a save, and
	 * sent with SaveAnswer.
	 */
	int qno;
	private static final String URL = "https://quizservice.example/aceservice.asmx";
	RelativeLayout RL;
	/**
	 * answer holds every option joined by "~:~"; qcount and qcompleted are the server's counts for
	 * the current subject, kept as strings.
	 */
	String answer, question, qid, questype, qn8, qcount, qcompleted, radiotext;
	RadioGroup rd;
	TextView subname;
	int width, height;

	// supportform
	Button btnsupport, btnnext, ReportBug, btnClosePop;
	ImageButton btnclosesupport, btnClosePopup, btnclosefeedback;
	private PopupWindow pwsupport;
	EditText name, desc, mobile, email, feedback;
	String userid,logintype, pass;
	/**
	 * Starts at 1 and rises only after a successful bug report, so 9 reports skip questions and
	 * the click that finds it at 10 opens the support form instead.
	 */
	int BugCount=1;
	/**
	 * Countdown timer created on the first bind; cancelled when time expires or the activity is
	 * destroyed.
	 */
	Timer t;
	/** Called when the activity is first created. */

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.response);

		// Permitting everything lets the blocking SOAP calls below run on the main thread; without
		// it Android throws NetworkOnMainThreadException on them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// This class clears this store only when the last subject is finished, so an unfinished
		// test resumes at the saved subject index.
		sp = getSharedPreferences("meera", MODE_PRIVATE);
		
		ImageView share = (ImageView) findViewById(R.id.sharebtn);
		share.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 *
			 * @param v The view that was clicked.
			 */
			@Override
			public void onClick(View v)
			{
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// Needs question and answer from a successful bind; options are labelled by
				// letter, e.g. answer "5~:~7" adds the lines "A : 5" and "B : 7", and
				// Html.fromHtml strips the question's markup.
				String answerarr[] = answer.split("~:~");
				String shareBody = "[CAT Question]" + "\n" + Html.fromHtml(question).toString();
				for (int i = 0; i < answerarr.length; i++)
				{
					shareBody += "\n" + (char) ('A' + i) + " : " + answerarr[i];
				}
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});

		setTitle("");


		// Both extras are required; every SOAP request in this class sends these ids.
		testid = getIntent().getExtras().getString("testid").toString();
		eventid = getIntent().getExtras().getString("eventid").toString();

		sp1 = PreferenceManager.getDefaultSharedPreferences(this);
		userid = sp1.getString("userid", "");
		logintype=sp1.getString("status","");

		// Order matters: questionbind indexes subjectids, so the subject list must be loaded
		// first.
		subjectidbind();
		questionbind();

		btnnext = (Button) findViewById(R.id.responsebtnnext);
		btnnext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

				if (activeNetwork != null && activeNetwork.isConnected())
				{
					// With nothing checked the dialog is shown and no answer is sent.
					if (rd.getCheckedRadioButtonId() == View.NO_ID)
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(response.this);


						alertDialogBuilder.setTitle("Mandatory");

						alertDialogBuilder.setMessage("Must select atleast one option").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{

							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
					}
					else
					{
						Toast.makeText(response.this, " Loading...", Toast.LENGTH_SHORT).show();
						// A failed save has already shown its error toast; returning keeps the
						// user on the same question.
						if (!nextquestion())
						{
							return;
						}

						// fullpageadd runs on every 20th question, e.g. when qno goes from 19 to
						// 20.
						qno++;
						if (qno % 20 == 0)
						{

							fullpageadd();
						}

						// These counts come from the last bind, taken before the save; equal
						// values mean the question just answered was this subject's last, e.g.
						// qcompleted "10" of qcount "10".
						int qcount1 = Integer.parseInt(qcount);
						int qcompleted1 = Integer.parseInt(qcompleted);

						// The countdown writes this exact text at zero, so an expired test goes
						// straight to the completion screen.
						if (txtremainingtime.getText().toString().equalsIgnoreCase("Time Expired"))
						{
							Intent i = new Intent(response.this, complete.class).putExtra("testid", testid).putExtra("eventid", eventid);
							startActivity(i);
							finish();
						}
						else
						{
							if (qcompleted1 == qcount1)
							{
								// Move to the next subject while one remains; with 3 subjects,
								// index 1 becomes 2, and at index 2 the else branch ends the test.
								if (sp.getInt("i", 0) < subjectids.size() - 1)
								{
									int i = sp.getInt("i", 0);

									SharedPreferences.Editor edt = sp.edit();
									edt.putInt("i", i + 1);
									edt.commit();
									questionbind();
								}
								else
								{

									// Clearing removes "i", so the next test starts again from the
									// first subject.
									SharedPreferences.Editor edt = sp.edit();
									edt.clear();
									edt.commit();

									Intent ii = new Intent(response.this, complete.class).putExtra("testid", testid).putExtra("eventid", eventid);
									startActivity(ii);
									finish();
								}
							}
							else
							{
								questionbind();
							}
						}
					}
				}
				else
				{

					showAlertDialog(response.this, "No Internet Connection", "please check your internet connection.", false);


				}

			}

		});

		ReportBug = (Button) findViewById(R.id.BtnReportBug);
		ReportBug.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

				if (activeNetwork != null && activeNetwork.isConnected())
				{

					// At 10 the score call and support form replace the skip; below that the
					// question is skipped with the correct answer recorded.
					if(BugCount>=10)
					{
						displayscore();
						initiateSupportWindow();
					}
					else if(BugCount<10)
					{
						Toast.makeText(response.this, "Thanks for reporting the bug. Now you have moved to the next question.", Toast.LENGTH_LONG).show();
						// Sends the server's correct answer as this question's response; on
						// failure the user stays on the question and BugCount is unchanged.
						if (!nextquestionforBUG())
						{
							return;
						}

						qno++;
						if (qno % 20 == 0)
						{

							fullpageadd();
						}
						// Incremented only after a successful save, so failed reports do not use
						// up the allowance.
						BugCount++;
						int qcount1 = Integer.parseInt(qcount);
						int qcompleted1 = Integer.parseInt(qcompleted);

						// From here on the flow matches the Next button: expiry check, subject
						// change or final completion, otherwise the next question of the same
						// subject.
						if (txtremainingtime.getText().toString().equalsIgnoreCase("Time Expired"))
						{
							Intent i = new Intent(response.this, complete.class).putExtra("testid", testid).putExtra("eventid", eventid);
							startActivity(i);
							finish();
						}
						else
						{
							if (qcompleted1 == qcount1)
							{
								if (sp.getInt("i", 0) < subjectids.size() - 1)
								{
									int i = sp.getInt("i", 0);

									SharedPreferences.Editor edt = sp.edit();
									edt.putInt("i", i + 1);
									edt.commit();
									questionbind();
								}
								else
								{

									SharedPreferences.Editor edt = sp.edit();
									edt.clear();
									edt.commit();

									Intent ii = new Intent(response.this, complete.class).putExtra("testid", testid).putExtra("eventid", eventid);
									startActivity(ii);
									finish();
								}
							}
							else
							{
								questionbind();
							}
						}

					}
				}
				else
				{

					showAlertDialog(response.this, "No Internet Connection", "please check your internet connection.", false);


				}
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		width = metrics.widthPixels;
		height = metrics.heightPixels;

		RL = (RelativeLayout) findViewById(R.id.mainlayout);

		ScalingDetect(this);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// the countdown belongs to this screen: once it is closed, time running out opens nothing more
		if (t != null)
		{
			t.cancel();
		}
	}

	/**
	 * Calls ACE_Subjectid with the event id; the response's first property is a list of rows, and
	 * each row's "subjectid" is appended in order. On failure a toast shows the error and the list
	 * stays empty, so questionbind's lookup then throws inside its own try.
	 */
	private void subjectidbind()
	{
		try

		{
			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_SUBJECT_ID);
			request.addProperty("Eventid", eventid);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			androidHttpTransport.call(SOAP_ACTION_SUBJECT_ID, envelope);

			SoapObject results = (SoapObject) envelope.getResponse();

			SoapObject object1 = (SoapObject) results.getProperty(0);

			int k = object1.getPropertyCount();

			for (int l = 0; l < k; l++)
			{
				SoapObject result = (SoapObject) object1.getProperty(l);
				subjectids.add(result.getProperty("subjectid").toString());
			}

		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	public void fullpageadd()

	{
	}

	/**
	 * status picks the success or fail icon; the OK button only closes the dialog.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting Icon to Dialog
		alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{


			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Back asks for confirmation; "Yes" opens the dashboard and finishes, which cancels the timer
	 * in onDestroy, and "No" just closes the dialog. The method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, final KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set title
			alertDialogBuilder.setTitle("Alert !!");

			// set dialog message
			alertDialogBuilder.setMessage("Your test will get expired after the test duration !!").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// go back to the dashboard and close the test
					Intent intent = new Intent(response.this, dashboard.class);
					startActivity(intent);
					finish();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}

		return false;
	}
	/**
	 * Builds the support form popup, sized by screen size class, and wires its close and submit
	 * buttons.
	 */
	private void initiateSupportWindow()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.supportform, (ViewGroup) findViewById(R.id.RlLysupport));

		int screenLayout = getResources().getConfiguration().screenLayout;

		// Masking keeps only the size bits, so the value can be compared with the
		// SCREENLAYOUT_SIZE constants.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{

			// Small screens get a 300 by 450 window (0.75 times 400 by 600), and the form's
			// contents are shrunk by the same factor.
			float scale = (float) (0.75);

			pwsupport = new PopupWindow(layout, (int) (scale * 400), (int) (scale * 600), true);
			pwsupport.showAtLocation(layout, Gravity.CENTER, 0, 0);

			scaleViewAndChildren(layout, scale);
		}
		else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{

			// Normal screens with both sides at most 1000 pixels get 400 by 600; larger ones get
			// 650 by 900, and the contents are not rescaled.
			if (height <= 1000 && width <= 1000)
			{

				pwsupport = new PopupWindow(layout, 400, 600, true);
				pwsupport.showAtLocation(layout, Gravity.CENTER, 0, 0);

			}
			else
			{
				pwsupport = new PopupWindow(layout, 650, 900, true);
				pwsupport.showAtLocation(layout, Gravity.CENTER, 0, 0);

			}
		}
		else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{

			// Large screens with both sides at least 600 pixels get 510 by 800, with contents
			// enlarged 1.5 times after the popup is shown.
			if (height >= 600 && width >= 600)
			{
				float scale = (float) (1.5);
				pwsupport = new PopupWindow(layout, 510, 800, true);
				pwsupport.showAtLocation(layout, Gravity.CENTER, 0, 0);

				scaleViewAndChildren(layout, scale);

			}
			else
			{
				pwsupport = new PopupWindow(layout, 400, 600, true);
				pwsupport.showAtLocation(layout, Gravity.CENTER, 0, 0);
			}

		}
		else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			float scale = (float) (2.0);
			pwsupport = new PopupWindow(layout, 650, 900, true);
			pwsupport.showAtLocation(layout, Gravity.CENTER, 0, 0);

			scaleViewAndChildren(layout, scale);

		}
		// Fields are read later by supportform, so they must be bound before the submit button can
		// be used.
		name = (EditText) layout.findViewById(R.id.subject);
		desc = (EditText) layout.findViewById(R.id.desc);
		mobile = (EditText) layout.findViewById(R.id.mobile);

		btnclosesupport = (ImageButton) layout.findViewById(R.id.closesupport);
		btnclosesupport.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				pwsupport.dismiss();
			}
		});

		btnsupport = (Button) layout.findViewById(R.id.btnsupport);
		btnsupport.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

				if (activeNetwork != null && activeNetwork.isConnected())
				{
					supportform();
				}
				else
				{

					showAlertDialog(response.this, "No Internet Connection", "please check your internet connection.", false);


				}

			}
		});

	}

	/**
	 * Sends the support form only when name, description and mobile are all non-empty; matches("")
	 * is true only for an empty string. A "Success" reply in any case closes the popup and returns
	 * to the dashboard, ending the test screen; any other reply or an exception only shows a
	 * toast.
	 */
	public void supportform()
	{
		try
		{

			String namee = name.getText().toString();
			String des = desc.getText().toString();
			String phone = mobile.getText().toString();
			// Re-read so the request carries the current login type.
			logintype=sp1.getString("status","");

			if (!namee.matches("") && !des.matches("") && !phone.matches(""))
			{

				SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_SUPPORT_FORM_INSERT);
				request.addProperty("userid", userid);
				request.addProperty("name", namee);
				request.addProperty("mobile", phone);
				request.addProperty("desc", des);
				request.addProperty("logintype",logintype);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				androidHttpTransport.call(SOAP_ACTION_SUPPORT_FORM_INSERT, envelope);

				Object object = envelope.getResponse();

				if (object.toString().equalsIgnoreCase("Success"))
				{
					Toast.makeText(this, "Thank You for your candid feedback", Toast.LENGTH_LONG).show();
					pwsupport.dismiss();

					Intent intent = new Intent(this, dashboard.class);
					startActivity(intent);
					finish();
				}
				else
				{

					Toast.makeText(this, "Details not saved", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, "Kindly fill all the details", Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Calls completion for this test and event and walks three nested levels to the first row's
	 * "Eventname"; any failure is silently ignored.
	 */
	public void displayscore()
	{
		try
		{
			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_COMPLETION);
			request.addProperty("testid", testid);
			request.addProperty("eventid", eventid);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			androidHttpTransport.call(SOAP_ACTION_COMPLETION, envelope);

			SoapObject results = (SoapObject) envelope.getResponse();

			SoapObject object3 = (SoapObject) results.getProperty(0);

			SoapObject object2 = (SoapObject) object3.getProperty(0);

			SoapObject object1 = (SoapObject) object2.getProperty(0);

			String eventname = object1.getProperty("Eventname").toString();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Fetches the question for the subject at index "i". The response's first property holds
	 * tables: row 0 of table 0 carries test status and timing, row 0 of table 2 the question, and
	 * row 1 of table 2 "wrongscore". An empty Eventname binds nothing.
	 */
	public void questionbind()
	{
		try
		{

			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_SUBJECTBIND);
			request.addProperty("testid", testid);
			request.addProperty("eventid", eventid);
			request.addProperty("subjectid", subjectids.get(sp.getInt("i", 0)));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			androidHttpTransport.call(SOAP_ACTION_SUBJECTBIND, envelope);

			SoapObject object3 = (SoapObject) envelope.getResponse();

			SoapObject object11 = (SoapObject) object3.getProperty(0);

			SoapObject object21 = (SoapObject) object11.getProperty(0);

			SoapObject object31 = (SoapObject) object11.getProperty(2);

			if (!((SoapObject) object21.getProperty(0)).getProperty("Eventname").toString().equalsIgnoreCase(""))
			{
				String examtime = ((SoapObject) object21.getProperty(0)).getProperty("Examtime").toString();
				String cursubname = ((SoapObject) object21.getProperty(0)).getProperty("cursubname").toString();
				String testtotremaining = ((SoapObject) object21.getProperty(0)).getProperty("testtotremaining").toString();
				qcompleted = ((SoapObject) object21.getProperty(0)).getProperty("qcompleted").toString();
				qcount = ((SoapObject) object21.getProperty(0)).getProperty("qcount").toString();

				question = ((SoapObject) object31.getProperty(0)).getProperty("questiontitle").toString();
				answer = ((SoapObject) object31.getProperty(0)).getProperty("answer").toString();
				questype = ((SoapObject) object31.getProperty(0)).getProperty("questype").toString();
				qid = ((SoapObject) object31.getProperty(0)).getProperty("qid").toString();

				// Views are looked up on every successful bind; rd stays null until the first one
				// succeeds, which the check after the catch relies on.
				txtremainingtime = (TextView) findViewById(R.id.responseremainingtime);
				txtqueststart = (TextView) findViewById(R.id.responsequeststart);
				txtquestend = (TextView) findViewById(R.id.responsequestend);
				txtquestion = (TextView) findViewById(R.id.responsequestion);
				rd = (RadioGroup) findViewById(R.id.responseradioanswer);
				subname = (TextView) findViewById(R.id.subname);

				subname.setText(cursubname);
				txtqueststart.setText(qcompleted);

				// qno restarts from the server's completed count, so numbering survives restarts
				// of this screen.
				qno = Integer.parseInt(qcompleted);

				if (qno == 1)
				{
					// examtime is "H:M:S"; e.g. "01:30:00" gives 3600 + 1800 = 5400 seconds, and
					// the alarm fires 5,400,000 ms from now. With the same request code and intent
					// the same PendingIntent is returned, so a later set replaces the earlier
					// alarm.
					String[] tokens = examtime.split(":");

					int hours = Integer.parseInt(tokens[0]);
					int minutes = Integer.parseInt(tokens[1]);
					int seconds = Integer.parseInt(tokens[2]);
					int duration = 3600 * hours + 60 * minutes + seconds;

					Intent intent = new Intent(this, MyBroadcastReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243, intent, 0);
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (duration * 1000), pendingIntent);

				}

				// TimerTask runs on a background thread, so each tick is posted to the UI thread
				// before touching views or the HH/MM/SS fields.
				if (bindcount == 1)
				{
					String[] temp;
					String delimiter = ":";

					temp = testtotremaining.split(delimiter);

					HH = Integer.parseInt(temp[0]);
					MM = Integer.parseInt(temp[1]);
					SS = Integer.parseInt(temp[2]);

					t = new Timer();
					t.scheduleAtFixedRate(new TimerTask()
					{

						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Each tick shows the time and decrements SS, or borrows from
									// MM or HH without showing; e.g. 0:1:0 becomes 0:0:59 on one
									// tick, then counts down to 0:0:1, then "Time Expired", and
									// the tick after that opens the completion screen.
									if (txtremainingtime.getText().toString().equalsIgnoreCase("Time Expired"))
									{
										t.cancel();

										Intent i = new Intent(response.this, complete.class).putExtra("testid", testid).putExtra("eventid", eventid);
										startActivity(i);
										finish();
									}
									else if (SS != 0)

									{
										// Values are shown without zero padding, e.g. "1:5:9".
										txtremainingtime.setText(String.valueOf(HH) + ":" + String.valueOf(MM) + ":" + String.valueOf(SS));
										SS--;
									}
									else if (MM != 0)
									{
										MM--;
										SS = 59;

									}
									else if (HH != 0)
									{
										HH--;
										MM = 59;
										SS = 59;

									}
									else
									{
										txtremainingtime.setText("Time Expired");

									}
								}
							});
						}
					}, 0, 1000);

				}

				bindcount++;

				txtqueststart.setText(qcompleted);
				txtquestend.setText(qcount);
				txtquestion.setText(Html.fromHtml(question));
				String[] answer1 = answer.split("~:~");
				// Old options and the old selection are cleared so the new question starts with
				// nothing checked; nextquestion later finds the checked button by its id and sends
				// its text.
				rd.removeAllViews();
				rd.clearCheck();

				for (int i = 0; i < answer1.length; i++)
				{
					RadioButton rdbtn = new RadioButton(this);
					rdbtn.setText(answer1[i]);
					rdbtn.setTextColor(Color.BLACK);
					rdbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

					rd.addView(rdbtn);

				}

				rd.setVisibility(View.VISIBLE);

				// A wrongscore other than "0" adds a "Skip" option, which is saved with the
				// literal text "Skip".
				String wrongscore = ((SoapObject) object31.getProperty(1)).getProperty("wrongscore").toString();

				// a non-zero wrong score means a skip option is offered
				if (!wrongscore.equalsIgnoreCase("0"))

				{
					RadioButton rdbtn = new RadioButton(this);
					rdbtn.setText("Skip");
					rdbtn.setTextColor(Color.BLACK);
					rdbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

					rd.addView(rdbtn);

				}

			}

		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		// no question could be bound: there is nothing to answer here
		if (rd == null)
		{
			finish();
		}
	}

	/**
	 * Sends the checked option's text with the current question and subject index to SaveAnswer.
	 * The reply is not read: true means only that the call completed without an exception, and
	 * false follows an error toast.
	 */
	public boolean nextquestion()
	{
		try
		{

			int selectedId = rd.getCheckedRadioButtonId();

			// Relies on the check in the Next handler; with nothing checked the lookup yields no
			// button, and the resulting exception becomes a false return.
			RadioButton rBtn = (RadioButton) findViewById(selectedId);

			radiotext = rBtn.getText().toString();

			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_SAVE_ANSWER);
			request.addProperty("testid", testid);
			request.addProperty("eventid", eventid);
			request.addProperty("subjectid", subjectids.get(sp.getInt("i", 0)));
			request.addProperty("qid", qid);
			request.addProperty("answer", radiotext);
			request.addProperty("qtype", questype);
			request.addProperty("qno", qno);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			androidHttpTransport.call(SOAP_ACTION_SAVE_ANSWER, envelope);
			return true;
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}

	}
	/**
	 * Same SaveAnswer request as nextquestion, but the answer is the one GetCorrectAnswer fetches
	 * from the server. If that lookup fails it has already shown a toast and returns an empty
	 * string, which is then sent as the answer.
	 */
	public boolean nextquestionforBUG()
	{
		try
		{
			radiotext=GetCorrectAnswer();
			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_SAVE_ANSWER);
			request.addProperty("testid", testid);
			request.addProperty("eventid", eventid);
			request.addProperty("subjectid", subjectids.get(sp.getInt("i", 0)));
			request.addProperty("qid", qid);
			request.addProperty("answer", radiotext);
			request.addProperty("qtype", questype);
			request.addProperty("qno", qno);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			androidHttpTransport.call(SOAP_ACTION_SAVE_ANSWER, envelope);
			return true;
		}
		catch (Exception e)
		{
		    Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
		    return false;
		}

	}

	/**
	 * Asks CorrectAnswer with the user, question, test id (sent as "examid") and login type, and
	 * returns the reply as text; on failure it shows a toast and returns "".
	 */
	public String GetCorrectAnswer()
	{
		String ans="";
		try
		{

			SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, METHOD_NAME_CORRECT_ANSWER);

			request.addProperty("userid", userid);
			request.addProperty("qid", qid);
			request.addProperty("examid", testid);
			request.addProperty("logintype",logintype);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);





			androidHttpTransport.call(SOAP_ACTION_CORRECT_ANSWER, envelope);

			Object object4 = envelope.getResponse();

			ans=object4.toString();

		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return ans;

	}

	/**
	 * Scales the main layout once by size class: small 0.75, extra large 2.0, and normal or large
	 * 1.5 only when the device reports no phone radio. Large devices with a phone use 1.0, which
	 * leaves sizes unchanged.
	 */
	private void ScalingDetect(Context context)
    {
        int screenLayout = context.getResources().getConfiguration().screenLayout;

        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            float scale = (float) (0.75);

            scaleViewAndChildren(RL, scale);
        }
        else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
            TelephonyManager telephonyManager1 = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (telephonyManager1.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                float scale = (float) (1.5);
                scaleViewAndChildren(RL, scale);

            }
        }
        else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {

            TelephonyManager telephonyManager1 = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (telephonyManager1.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                float scale = (float) (1.5);

                scaleViewAndChildren(RL, scale);

            }
            else
            {
                float scale = (float) (1.0);

                scaleViewAndChildren(RL, scale);

            }

        }
        else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {

            float scale = (float) (2.0);

            scaleViewAndChildren(RL, scale);

        }
    }

	/**
	 * Recursively multiplies a view tree's fixed sizes, margins, padding and text sizes by scale;
	 * e.g. at 1.5 a 200 px width becomes 300 and a 32 px font becomes 48. The negative
	 * MATCH_PARENT and WRAP_CONTENT markers are left alone, and FILL_PARENT has the same value as
	 * MATCH_PARENT. Int fields truncate, so 15 × 0.75 becomes 11, and scaling the same tree twice
	 * compounds.
	 */
	public static void scaleViewAndChildren(View root, float scale)
	{
		// Retrieve the view's layout information
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

		/* Scale the view itself */
		if (layoutParams.width != ViewGroup.LayoutParams.FILL_PARENT && layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			layoutParams.width *= scale;
		}
		if (layoutParams.height != ViewGroup.LayoutParams.FILL_PARENT && layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			layoutParams.height *= scale;
		}

		/* Scale the view's margins */
		if (layoutParams instanceof ViewGroup.MarginLayoutParams)
		{
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginParams.leftMargin *= scale;
			marginParams.rightMargin *= scale;
			marginParams.topMargin *= scale;
			marginParams.bottomMargin *= scale;
		}

		// Set the layout information back into the view
		root.setLayoutParams(layoutParams);

		/* Scale the view's padding */
		root.setPadding((int) (root.getPaddingLeft() * scale), (int) (root.getPaddingTop() * scale), (int) (root.getPaddingRight() * scale), (int) (root.getPaddingBottom() * scale));

		/*
		 * Scale the font sizes
		 */
		if (root instanceof TextView)
		{
			TextView textView = (TextView) root;
			// getTextSize returns pixels, so the new size is set in pixels to avoid a second
			// density conversion.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
		}

		if (root instanceof ViewGroup)
		{
			ViewGroup groupView = (ViewGroup) root;

			// Children are scaled after the parent, so every descendant receives the same factor
			// exactly once.
			for (int cnt = 0; cnt < groupView.getChildCount(); ++cnt)
			{

				scaleViewAndChildren(groupView.getChildAt(cnt), scale);
			}
		}
	}
}
