/*
 * Shows the outcome of a custom-list scan. It reads the list name, the sample total, the chosen
 * item ids and one percentage per id from the launching Intent. It looks up each id's name and
 * description in the cusitem table and writes a numbered report into a TextView. The same report
 * text, kept in resultBuilderS, is reused by emailSend to build a share message, so the email
 * button depends on onCreate having filled it first.
 */
package com.nortatra.newmandalascan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CustomScanResultView extends AppCompatActivity {
    private String cusname;
    /**
     * itemname and itemdes grow together, one entry per matching database row, and the report loop
     * reads them by position, so their order follows resultele.
     */
    private final ArrayList<String> itemname = new ArrayList<>();
    private final ArrayList<String> itemdes = new ArrayList<>();
    /**
     * Built once in onCreate and reused by emailSend, so the screen and the email carry the same
     * text.
     */
    private StringBuilder resultBuilderS;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Language index 0 is used when none was saved; it is applied before the layout is set.
        int lang = sharedPreferences.getInt("lang", 0);
        SysFunc.setLang(this, lang);
        Intent intent = getIntent();
        cusname = intent.getStringExtra("cusname");
        long totalsc = intent.getLongExtra("totalsc", 0);
        ArrayList<String> resultele = intent.getStringArrayListExtra("resultele");
        // indexkey holds one percentage per entry of resultele, in the same order, as put there by
        // CustomScanView.
        long[] indexk = intent.getLongArrayExtra("indexkey");

        setContentView(R.layout.activity_libraryresult);

        FloatingActionButton goback = findViewById(R.id.returnbtn);
        goback.setOnClickListener(view -> finish());

        FloatingActionButton emailbtn = findViewById(R.id.emailbtn);
        emailbtn.setOnClickListener(view -> emailSend());

        TextView titlecus = findViewById(R.id.listnameshow);
        titlecus.setText(cusname);

        TextView totalssc = findViewById(R.id.totalnumber);
        // Locale.US grouping is used whatever the app language, e.g. 1234567 is shown as
        // 1,234,567.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        String formattedTotal = numberFormat.format(totalsc);
        totalssc.setText(formattedTotal);

        for(String find : resultele) {

            // A helper and a database handle are opened for every id, and try-with-resources
            // closes both even when the query throws.
            try (DBCustom dbCustom = new DBCustom(CustomScanResultView.this); SQLiteDatabase db = dbCustom.getWritableDatabase()) {
                String query = "SELECT * FROM cusitem WHERE item_id = ?";
                Cursor cursor = db.rawQuery(query, new String[]{find});
                if (cursor.moveToFirst()) {
                    do {
                        // Columns 2 and 3 hold the item name and description
                        String iname = cursor.getString(2);
                        String idetail = cursor.getString(3);

                        itemname.add(iname);
                        itemdes.add(idetail);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                // A failed lookup is only logged, and no name or description is added for that id.
                Log.e("Custom Library Data", "Error fetching data", e);
            }

        }
        TextView scaninfo = findViewById(R.id.textView);
        resultBuilderS = new StringBuilder();

        // Entry si pairs indexk[si] with the si-th fetched name and description, e.g. si 0 with
        // name X and key 85 gives "1. X (85%)", then the description and a blank line.
        for (int si = 0; si < resultele.size(); si++) {
            long keyval = indexk[si];
            String desval = itemdes.get(si);

            resultBuilderS.append(si + 1).append(". ").append(itemname.get(si)).append(" (").append(keyval).append("%)").append("\n");
            resultBuilderS.append(desval).append("\n\n");

        }
        scaninfo.setText(resultBuilderS.toString());

        // Back closes this screen, the same as the return button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed(){
                finish();
            }
        });
    }


    private void emailSend(){

        // Writes the month name in full and uses a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
        Date currentDateTime = new Date();
        String currentDateTimeString = sdf.format(currentDateTime);

        // The body is the localized heading, a date line, the report built in onCreate, then a
        // fixed sign-off block.
        String message = getResources().getString(R.string.reportheadscn) + "\n\n" + getResources().getString(R.string.reportdate) + ": " + currentDateTimeString + "\n\n" + resultBuilderS.toString() + "\n\n\n" + "Sample Studio\n" + "Website: www.sample-studio.example\n" + "E-mail: info@sample-studio.example";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.reportheadscn) + ":\u00a0" + cusname);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser lets the user pick any app that handles ACTION_SEND.
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.reportemailtoc)));

    }


}
