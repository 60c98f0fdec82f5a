/*
 * Shows the ranked outcome of one scan. It reads the list name, library id, total pick count,
 * chosen element ids and their percentages from the starting intent. Names and descriptions are
 * looked up through SysFunc in the saved language, and everything is formatted into one numbered
 * text report. That same report text becomes the body of an email share when the email button is
 * pressed.
 */
package com.nortatra.newmandalascan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

//***********************************************************
//The code in LibraryScanResultView.java file handles the display and interaction of scan results for a specific library within the app. 
//It displays the ranked results, allows navigation back, and provides an option to email the results.
//***********************************************************
public class LibraryScanResultView extends AppCompatActivity {

	//Private Variables
	private final ArrayList<String> itemname = new ArrayList<>();
	/**
	 * Each description lines up with the name at the same index in itemname, and both follow the
	 * order of the incoming result list.
	 */
	private final ArrayList<String> itemdes = new ArrayList<>();
	/**
	 * Built once in onCreate and read again by emailSend, so the email body always matches the
	 * text shown on screen.
	 */
	private StringBuilder resultBuilderS;
	private String libname;
	private String listname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Load language settings
		SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
		// Falls back to language 0 when no setting is stored; the same value drives every SysFunc
		// name and description lookup below.
		int lang = settings.getInt("lang", 0);
		SysFunc.setLang(this, lang);

		//Get Intent information to scan
		Intent intent = getIntent();
		String libId = intent.getStringExtra("libid");
		listname = intent.getStringExtra("listname");
		long totalscn = intent.getLongExtra("totalsc", 0);
		// These two extras are parallel arrays: the report loop reads indexResult[i] for each i of
		// listresult, so the percentage array must be at least as long.
		ArrayList<String> listresult = intent.getStringArrayListExtra("resultele");
		long[] indexResult = intent.getLongArrayExtra("indexkey");

		setContentView(R.layout.activity_libraryresult);

		//Initial Onclick button
		FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
		returnbtn.setOnClickListener(v -> finish());

		FloatingActionButton emailbtn = findViewById(R.id.emailbtn);
		emailbtn.setOnClickListener(v -> emailSend());

		TextView topic = findViewById(R.id.listnameshow);
		topic.setText(listname);

		TextView resultMain = findViewById(R.id.totalnumber);
		// Uses US grouping regardless of the chosen language, so 1234567 is shown as "1,234,567".
		String formattedIntegerString = NumberFormat.getNumberInstance(Locale.US).format(totalscn);
		resultMain.setText(formattedIntegerString);

		// One lookup pair per element keeps itemname, itemdes and listresult aligned by index.
		for (String resultelement : listresult) {
			itemname.add(SysFunc.getItemName(this, lang, resultelement));

			itemdes.add(SysFunc.getItemDescription(this, lang, resultelement));
		}

		libname = SysFunc.getLibraryName(this, lang, libId);
		TextView libnames = findViewById(R.id.libnamess);
		libnames.setText(libname);

		TextView tempresult = findViewById(R.id.textView);
		resultBuilderS = new StringBuilder();
		for (int i = 0; i < listresult.size(); i++) {
			// Each entry looks like "1. Name (85%)" followed by its description and a blank line,
			// numbered from 1.
			resultBuilderS.append(i + 1).append(". ")
					.append(itemname.get(i)).append(" (")
					.append(indexResult[i]).append("%)\n")
					.append(itemdes.get(i)).append("\n\n");
		}
		tempresult.setText(resultBuilderS.toString());

		// Back simply closes this screen, like the return button.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});
	}

	//Send the result by Email
	private void emailSend() {
		String datePattern = "MMMM dd, yyyy HH:mm";
		// Month names are rendered in the device's default locale, since no Locale is passed here.
		DateFormat sdf = new SimpleDateFormat(datePattern);
		Date date = new Date();
		String todaystr = sdf.format(date);

		// The body is the report-date line, then the on-screen report, then a fixed contact
		// footer.
		String reportBody = "\n\n" +
				getResources().getString(R.string.reportdate) + ": " + todaystr + "\n\n"
				+ resultBuilderS.toString() + "\n\n\n" +
				"Sample Studio\n"
				+ "Website: www.sample-studio.example\n"
				+ "E-mail: info@sample-studio.example";

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		// The subject joins the report heading, library name and list name with non-breaking
		// spaces.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.reportheadscn) + ":\u00A0" + libname + ":\u00A0" + listname);


		emailIntent.putExtra(Intent.EXTRA_TEXT,
				getResources().getString(R.string.reportheadscn) + reportBody);

		// A chooser lets the user pick which installed app sends the report.
		startActivity(Intent.createChooser(emailIntent,
				getResources().getString(R.string.reportemailtoc)));
	}
}
