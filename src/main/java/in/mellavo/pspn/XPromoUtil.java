/*
 * Static helpers link native Android features to the script side, mostly replying through
 * `Util.sendJSCallBack`. One path reads the address book after handling the `READ_CONTACTS`
 * permission: `showContactBook` calls `RequestForContactsPermission`, then
 * `ContactsPermissionGranted` and `FetchContacts` with `GetCountryZipCode`, and a background task
 * saves contact photos. Other helpers open an SMS or chat link, test whether packages are
 * installed and write the local shared row through `DBHelper`. `gettingSharedData` reads every
 * listed game's content provider and returns the newest row. Every method uses the static
 * `context` or `activity`, so `setActivity` or `setContext` must run before any of them.
 */
package in.mellavo.pspn;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import in.mellavo.Util;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class XPromoUtil {
    /**
     * These four keys are used in the per-contact maps that `FetchContacts` builds.
     */
    private final static String NAME = "NAME";
    private final static String STARRED = "STARRED";
    private final static String TYPE = "TYPE";
    private final static String NUMBER = "NUMBER";
    /**
     * `setActivity` sets both fields to the same object. `setContext` alone leaves `activity`
     * unchanged, and it may still be null for the methods that need it.
     */
    private static Context context;
    private static Activity activity;

    public static void setActivity(Activity activityT){
        activity = activityT;
        context = activity;
    }

    public static void setContext(Context top_context){
        context = top_context;
    }

    public static void showContactBook(){
        // The argument is "" whenever the permission was not yet granted, because the request is
        // answered later. The contacts arrive only on a later call made after the grant.
        Util.sendJSCallBack("contactBookObj.showContactBook",XPromoUtil.RequestForContactsPermission());
    }

    /**
     * Open whatsapp with given message to be sent to given phone number.
     * @param share_message the message to be sent via whatsapp. It is URL-encoded here.
     * @param phone_number the phone number to which the message should be sent.
     */
    private static void openWhatsAppWithPhone(String share_message, String phone_number){
        PackageManager pm=context.getPackageManager();
        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
        try{
            String message = share_message;
            String phone = phone_number;
            // The message is URL-encoded as UTF-8 so spaces, `&` or `=` in it cannot break the
            // query string.
            String url = "https://api.whatsapp.com/send?phone="+ phone +"&text=" + URLEncoder.encode(message, "UTF-8");

            whatsappIntent.setPackage("com.whatsapp");

            whatsappIntent.setData(Uri.parse(url));
            // `NEW_TASK` is needed because `context` may be a plain `Context` rather than an
            // `Activity`, and Android requires this flag to start an activity from one.
            whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Don't open whatsapp if it is not installed.
            if (whatsappIntent.resolveActivity(pm) != null){
                context.startActivity(whatsappIntent);
            }

        }catch (Exception e){
            // Any failure here, such as an encoding error, is logged and reported, and nothing is
            // opened.
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    /**
     * Returns `false` when no activity was set, or when starting the intent throws, for example
     * when no app handles `sms:`. In the second case a message is shown first.
     */
    public static boolean openSmsWithContact(String message, String phone) {
        if(activity == null){
            return false;
        }
        Track.setContext(activity);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The `sms:` URI carries no recipient. The number and text go in the `address` and
            // `sms_body` extras instead.
            intent.setData(Uri.parse("sms:"));
            intent.putExtra("address", phone);
            intent.putExtra("sms_body", message);
            activity.startActivity(intent);
            return  true;
        } catch (Exception e) {
            Util.showMessage("Unable to complete action. Please try again in some time.");
            return false;
        }

    }

    public static boolean CheckForContactsPermission(){
        int permissionCheck = 0;
        // Below API 23 permissions are granted at install, so `permissionCheck` stays 0. That
        // equals `PERMISSION_GRANTED` (0), so the method returns `true`.
        if(Build.VERSION.SDK_INT>=23) {
            Log.d("DTC","in fnc CheckForContactsPermission() 1");
            permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
            Log.d("DTC","in fnc CheckForContactsPermission() 11");
        }
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            Log.d("DTC","in fnc CheckForContactsPermission() 2");
            return true;
        }else{
            Log.d("DTC","in fnc CheckForContactsPermission() 3");
            return false;
        }
    }
    /**
     * Returns the contacts string only when the permission is already held and "" in every other
     * case. On the first refusal it asks for the permission. On later refusals it asks again when
     * the rationale flag allows a dialog, and otherwise opens this app's settings page.
     */
    public static String RequestForContactsPermission(){
        String addressBook = "";
        if(!CheckForContactsPermission()){//if denied permission
            Log.d("DTC","in fnc ContactsPermissionGranted() 2");
            SharedPreferences sharedPref = context.getSharedPreferences(XPromoConstants.GLOBAL_SHARED_PREF, Context.MODE_PRIVATE);
            // 0 means the permission was never requested. The flag becomes 1 as soon as the first
            // request is posted, before the user answers.
            int contacts_perm = sharedPref.getInt(XPromoConstants.PREF_CONTACTS_PERM, 0);
            if(contacts_perm==0){     //permission not requested yet
                Log.d("DTC","in fnc ContactsPermissionGranted() 3");
                final String[] ASK_CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
                // The request is posted to the UI thread and runs later, so this method returns ""
                // without waiting for the answer.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, ASK_CONTACTS_PERMISSIONS, XPromoConstants.CONTACTS_REQUEST_ID);
                    }
                });
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(XPromoConstants.PREF_CONTACTS_PERM, 1);
                editor.apply();
            }else{
                Log.d("DTC","in fnc ContactsPermissionGranted() 4");
                // After an earlier request, `false` means a new request would be refused without
                // showing a dialog, so the settings page is opened instead.
                boolean should_request_again = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS);
                if(should_request_again){ //user not opt for "never ask again", So request again
                    Log.d("DTC","in fnc ContactsPermissionGranted() 5");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String[] ASK_CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
                            ActivityCompat.requestPermissions(activity, ASK_CONTACTS_PERMISSIONS, XPromoConstants.CONTACTS_REQUEST_ID);
                        }
                    });
                }else{// user opt for 'never ask again', so take user to settings to change permission
                    Log.d("DTC","in fnc ContactsPermissionGranted() 6");
                    Intent perm_intent = new Intent();
                    perm_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A `package:` URI naming this app makes the details screen open for this app.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    perm_intent.setData(uri);
                    context.startActivity(perm_intent);
                }
            }
        }else{//if granted permission
            Log.d("DTC","in fnc ContactsPermissionGranted() 7");
            addressBook = ContactsPermissionGranted();
            Log.d("DTC","this is all contacts "+addressBook);
        }
        return addressBook;
    }
    /**
     * Joins the contacts into "number::name::starred" entries separated by ";;". For example, two
     * contacts give "+12345::NameA::1;;+12678::NameB::0". Entry order follows `HashMap` iteration.
     * `FetchContacts` already drops names that contain either separator, so the string can be
     * split back safely.
     */
    public static String ContactsPermissionGranted() {
        Log.d("DTC", "in fnc ContactsPermissionGranted()");
        HashMap hashMap = FetchContacts();
        StringBuilder addressBook = new StringBuilder("");
        HashMap contact = new HashMap();
        String name = "";
        Set set = hashMap.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            contact = (HashMap) mentry.getValue();
            name = (String) mentry.getKey();
            // Checking the builder for emptiness puts the ";;" only between entries, never before
            // the first.
            if (!addressBook.toString().equals("")) {
                addressBook.append(";;");
            }
            addressBook.append((String) contact.get(XPromoUtil.NUMBER));
            addressBook.append("::");
            addressBook.append((String) contact.get(XPromoUtil.NAME));
            addressBook.append("::");
            addressBook.append((String) contact.get(XPromoUtil.STARRED));
        }
        String contacts_sent = addressBook.toString();
        // Photo saving runs on another thread, and the string is returned without waiting for it.
        new FetchContactPhotosTask().execute(hashMap);
        return  contacts_sent;
    }


    /**
     * For each contact id it queries the contact's photo row. It saves the blob as "<number>.png"
     * through `Util.saveFileAs`, using the same number that appears in the contacts string.
     * Contacts whose query gives a null or empty cursor get no file.
     */
    private static class FetchContactPhotosTask extends AsyncTask<HashMap, Void, Void> {

        @Override
        protected Void doInBackground(HashMap... params) {

            HashMap contactsMap = params[0];
            Map rMap =  new HashMap();

            Iterator it = contactsMap.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry pair = (Map.Entry)it.next();
                String contactId  = (String) pair.getKey();
                HashMap contactDetails = (HashMap)pair.getValue();

                // Map keys are `CONTACT_ID` strings from `FetchContacts`, parsed to `long` to
                // build the contact URI.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                if (cursor == null) {
                    // A null cursor is skipped before `close`, which is only reached with a
                    // non-null cursor.
                    continue;
                }
                if (cursor.moveToFirst()){
                    // Save the contact photo as <number>.png
                    byte[] data = cursor.getBlob(0);
                    String fileName = (String)contactDetails.get(XPromoUtil.NUMBER)+".png";
                    Log.d("DTC","in photo function 3 contactId:"+fileName);
                    Util.saveFileAs(fileName, data);
                }

                cursor.close();
            }

            if (rMap.size() > 0) {
                JSONObject jsonObject = new JSONObject(rMap);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
    /**
     * Get the country code based on SIM country or default locale
     * @return Country code if match is found or empty string otherwise
     */
    public static String GetCountryZipCode(){
        // Each resource item is split on a comma: field 0 is the dialling code and field 1 the
        // two-letter country. The first match wins, so the item "12,AB" with country AB returns
        // "12". The result is "" when nothing matches.
        String CountryID="";
        String CountryZipCode="";
        String[] rl = context.getResources().getStringArray(XPromoConstants.CountryCodes);
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        CountryID= manager.getSimCountryIso().toUpperCase();
        // A SIM country that is not two letters long, such as the empty string when no SIM is
        // present, falls back to the default locale's country.
        if(CountryID==null||CountryID.length()!=2){
            CountryID= Locale.getDefault().getCountry();
        }
        for(int g=0;g<rl.length;g++){
            String[] g1=rl[g].split(",");
            // Both sides are trimmed, so spaces around either field do not prevent a match.
            if(g1[1].trim().equals(CountryID.trim())){
                CountryZipCode=g1[0];
                break;
            }
        }
        return CountryZipCode;
    }


    /**
     * Queries the phone rows of contacts that have a number and returns a map from contact id to
     * `NAME`, `STARRED`, `TYPE` and `NUMBER`. Each contact keeps one number: the first row seen,
     * replaced only by a later row of type 2 while the kept one is not type 2. Separators are
     * stripped from numbers, and rows with empty numbers are skipped.
     */
    public static HashMap FetchContacts() {
        // When no code is found this is "+" alone, which turns off prefixing below. With code
        // "12", the number "555 01" is stripped to "55501" and becomes "+1255501".
        String ZipCode = "+"+GetCountryZipCode();
        StringBuilder addressBook = new StringBuilder("");
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.STARRED},ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ?",new String[] { "1" },null);
        String rawNumber;


        //Name of the user.
        String DisplayName;
        //Whether or not favorite
        String IsStarred;
        //Whether the number is mobile
        int mobileFlag = 0; //0 for other, 2 for mobile.
        //Contacts keyed by contact id.
        HashMap contact = new HashMap();

        if(phones != null && phones.getCount() > 0) {
            while (phones.moveToNext()) {
                String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                DisplayName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // Names containing "::" or ";;" are dropped so they cannot corrupt the joined
                // contacts string.
                if (DisplayName == null || DisplayName.contains("::") || DisplayName.contains(";;")){
                    continue;
                }
                if(DisplayName.equals("")){
                    // An empty name is sent as "#" so the name field is never blank.
                    DisplayName = "#";
                }
                IsStarred = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
                rawNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                rawNumber = PhoneNumberUtils.stripSeparators(rawNumber);
                if(rawNumber == null || rawNumber.equals("") ){
                    continue;
                }
                // Prefix the country code when the number has none.
                if(rawNumber.contains("+") || ZipCode.equals("+"))
                {}else{
                    rawNumber = ZipCode+rawNumber;
                }
                // Type 2 is `Phone.TYPE_MOBILE` in `ContactsContract`. It is stored as a string,
                // so the comparison below uses "2".
                mobileFlag = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                if (!contact.containsKey(id)) {
                    contact.put(id, new HashMap());
                    ((HashMap) contact.get(id)).put(XPromoUtil.NAME, DisplayName);
                    ((HashMap) contact.get(id)).put(XPromoUtil.STARRED, IsStarred);
                    ((HashMap) contact.get(id)).put(XPromoUtil.TYPE, String.valueOf(mobileFlag));
                    ((HashMap) contact.get(id)).put(XPromoUtil.NUMBER, rawNumber);
                } else {
                    // A number already stored as mobile is never replaced. A non-mobile one is
                    // replaced only by a mobile row.
                    if (!(((HashMap) contact.get(id)).get(XPromoUtil.TYPE)).equals(String.valueOf(2))) {
                        if (mobileFlag == 2) {
                            ((HashMap) contact.get(id)).put(XPromoUtil.TYPE, String.valueOf(mobileFlag));
                            ((HashMap) contact.get(id)).put(XPromoUtil.NUMBER, rawNumber);
                        }
                    }
                }

            }


            // The cursor is closed on both the non-empty and the empty path.
            phones.close();
        } else if (phones != null) {
            phones.close();
        }
        new HashMap();
        String name = "";
        Set set = contact.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            HashMap details = (HashMap) mentry.getValue();
            name = (String) mentry.getKey();
            if (!addressBook.toString().equals("")) {
                addressBook.append(";;");
            }
            addressBook.append((String) details.get(XPromoUtil.NUMBER));
            addressBook.append("::");
            addressBook.append((String) details.get(XPromoUtil.NAME));
            addressBook.append("::");
            addressBook.append((String) details.get(XPromoUtil.STARRED));
        }

        return contact;
    }

    /**
     * True when any of the comma-separated packages is installed on this device.
     */
    public static boolean areAnyOfTheAppsInstalled(String listOfApps){
        // Each comma-separated name is trimmed. The loop stops at the first installed package.
        for (String packageName : listOfApps.split(",")) {
            if (PSUtil.isAppInstalled(packageName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * To save shared data between games in sqlite
     * @param allGamesData data to be saved for any game
     * @param crossGameProgress cross game progress data
     */
    public static void shareDataBetweenGames(String allGamesData, String crossGameProgress){
        // `insertContact` writes the single row with id 8, so each call replaces the previous data
        // and timestamp.
        DBHelper mydb = new DBHelper(context);
        mydb.insertContact(allGamesData, Util.getCurrentTimestamp(), crossGameProgress);
    }

    /**
     * This function will loop through the games' content providers to get the most updated shared data
     * @param bundleIds comma-separated packages of the games whose providers are read
     * @param gameIds comma-separated game ids, index-aligned with bundleIds
     */
    public static void gettingSharedData(String bundleIds, String gameIds){
        // A limit of -1 keeps trailing empty fields, so positions in both arrays stay aligned. If
        // `bundleIds` has fewer entries than `gameIds`, the index error is caught below and that
        // game is skipped.
        String[] packageIds = bundleIds.split(",", -1);
        String[] psGameIds = gameIds.split(",", -1);
        String allGamesData="";
        String crossGameProgress="";
        long last_update = 0;
        int game_id = 0;
        for (int i=0;i<psGameIds.length;i++){
            try {
                // The authority is "<package>.PROVIDER". The game id goes in as the selection
                // arguments with a null selection, and the provider decides how to use it.
                Uri uri= Uri.parse("content://"+packageIds[i]+".PROVIDER");
                String[] selection = new String[]{psGameIds[i]};
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = null;
                try{
                     // A failed query, for example because no such provider is installed, leaves
                     // `cursor` null, so that game is skipped.
                     cursor = contentResolver.query(uri,null,null, selection,null);
                }catch (Exception e){
                    Log.d("this is sql content ",e.toString()+" "+psGameIds[i]);
                }

                // Only the first row of each provider is read.
                if(cursor!= null && cursor.moveToNext()){
                    String allGamesData2 = cursor.getString(cursor.getColumnIndex(DBHelper.CONTACTS_COLUMN_ALL_GAMES_DATA));
                    Long lastUpdate2 = cursor.getLong(cursor.getColumnIndex(DBHelper.CONTACTS_COLUMN_LAST_UPDATE));
                    String crossGameProgressT = cursor.getString(cursor.getColumnIndex(DBHelper.CONTACTS_CROSS_GAME_PROGRESS));
                    // The test is strictly greater, so on equal timestamps the earlier game in the
                    // list wins. If no provider returns a row, "" and 0 are sent for every field.
                    if(lastUpdate2>last_update){
                        last_update = lastUpdate2;
                        crossGameProgress = crossGameProgressT;
                        allGamesData = allGamesData2;
                        game_id = Integer.parseInt(psGameIds[i]);
                    }
                }
                if(cursor != null){
                    cursor.close();
                }
            }catch (Exception e){
                Log.d("Not data shared",e.toString()+" "+psGameIds[i]);
            }
        }

        //Send last updated data to JS
        JSONObject object = new JSONObject();
        try {
            object.put(XPromoConstants.ALL_GAMES_DATA, allGamesData);
            object.put(XPromoConstants.CROSS_GAME_PROGRESS, crossGameProgress);
            object.put(XPromoConstants.GAME_ID_AS_STRING, game_id);
            object.put(XPromoConstants.LAST_UPDATE, last_update);
        }catch (Exception e){
            Analytics.logException(e);
            Log.i("DTC", "Exception while updating data sharing obj");
        }
        // The JSON object is sent as a string with the `allGamesData`, `crossGameProgress`,
        // `game_id` and `last_update` keys.
        Util.sendJSCallBack("questsObj.executingFuntionsAfterGettingSharedData",object.toString());
    }
}
