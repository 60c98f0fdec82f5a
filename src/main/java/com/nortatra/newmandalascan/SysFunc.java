package com.nortatra.newmandalascan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the screens: language, dialog parts, list adapters and library look-ups.
 */
public final class SysFunc {
    /**
     * Language tags in the order of MainActivity.langpopup, so the stored "lang" index picks one.
     */
    private static final String[] LANGS = {
            "en", "zh-CN", "zh-TW", "ja", "ru", "hu", "fr", "de", "nl", "ar", "th"};

    private SysFunc() {
    }

    /**
     * Applies the language with index lang to the resources of context; call before setContentView.
     */
    public static void setLang(Context context, int lang) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(Locale.forLanguageTag(LANGS[lang]));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Title view for AlertDialog.Builder.setCustomTitle.
     */
    public static TextView popupheading(Context context, String text) {
        TextView title = new TextView(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(text);
        return title;
    }

    public static void showSnackbar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Menu rows: rowLayout's TextView android.R.id.text1 shows the item; position is the index in items.
     */
    public static class PopupDialogCustomAdapter extends ArrayAdapter<CharSequence> {
        public PopupDialogCustomAdapter(Context context, int rowLayout, CharSequence[] items) {
            super(context, rowLayout, android.R.id.text1, items);
        }
    }

    /**
     * Rows with a check box; each tick or untick is recorded as true/false under the row position.
     */
    public static class PopupDialogCustomAdapterColor extends ArrayAdapter<CharSequence> {
        private final SparseBooleanArray checkedItems = new SparseBooleanArray();

        public PopupDialogCustomAdapterColor(Context context, CharSequence[] items) {
            super(context, R.layout.itemlistpopup_checkbox, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.itemlistpopup_checkbox, parent, false);
            TextView text = row.findViewById(R.id.item_text);
            text.setText(getItem(position));
            CheckBox box = row.findViewById(R.id.item_checkbox);
            // The listener is removed first so a recycled row showing its own state records nothing.
            box.setOnCheckedChangeListener(null);
            box.setChecked(checkedItems.get(position));
            box.setOnCheckedChangeListener((b, checked) -> checkedItems.put(position, checked));
            row.setOnClickListener(v -> box.toggle());
            return row;
        }

        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }
    }

    /**
     * Custom library rows: name in prename, date in predate.
     */
    public static class CustomAdapterPreset extends ArrayAdapter<String> {
        private final ArrayList<String> dates;

        public CustomAdapterPreset(Context context, ArrayList<String> names, ArrayList<String> dates) {
            super(context, R.layout.itemlist_iconpreset, R.id.prename, names);
            this.dates = dates;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView date = row.findViewById(R.id.predate);
            date.setText(dates.get(position));
            return row;
        }
    }

    /**
     * Item rows of a custom library being built: the name in itemTitle.
     */
    public static class CustomAdapterIconLibrary extends ArrayAdapter<String> {
        public CustomAdapterIconLibrary(Context context, ArrayList<String> names) {
            super(context, R.layout.itemlist_iconfrequency, R.id.itemTitle, names);
        }
    }

    /**
     * Waiting dialog with the loading GIF; back cancels it, a touch outside does not.
     */
    public static class LoadingDialog {
        private final Dialog dialog;

        public LoadingDialog(Activity activity) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.item_dialogloading);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            ImageView gif = dialog.findViewById(R.id.loadingGif);
            Glide.with(activity).asGif().load(R.drawable.loadingww).into(gif);
        }

        public void showDialog() {
            dialog.show();
        }

        /**
         * Does nothing when not showing; a window already removed with its screen is ignored.
         */
        public void dismissDialog() {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // the screen is gone and its windows with it
                }
            }
        }

        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
        }
    }

    public static String getLibraryName(Context context, int lang, String libid) {
        return readText(context, "SELECT * FROM library WHERE lib_id = ?", libid, 2 + lang);
    }

    public static String getLibraryDes(Context context, int lang, String libid) {
        return readText(context, "SELECT * FROM library WHERE lib_id = ?", libid, 13 + lang);
    }

    public static String getListDescription(Context context, int lang, String listid) {
        return readText(context, "SELECT * FROM list WHERE list_id = ?", listid, 13 + lang);
    }

    public static String getItemName(Context context, int lang, String itemid) {
        return readText(context, "SELECT * FROM item WHERE item_id = ?", itemid, 2 + lang);
    }

    public static String getItemDescription(Context context, int lang, String itemid) {
        return readText(context, "SELECT * FROM item WHERE item_id = ?", itemid, 13 + lang);
    }

    /**
     * Text at column of the first row that sql finds for id, or "" when none is read.
     */
    private static String readText(Context context, String sql, String id, int column) {
        try (DBLibrary librarydb = new DBLibrary(context);
             SQLiteDatabase db = librarydb.getWritableDatabase();
             Cursor cursor = db.rawQuery(sql, new String[]{id})) {
            if (cursor.moveToFirst()) {
                return cursor.getString(column);
            }
        } catch (Exception e) {
            Log.e("LibraryPulling", "Error fetching data", e);
        }
        return "";
    }
}
