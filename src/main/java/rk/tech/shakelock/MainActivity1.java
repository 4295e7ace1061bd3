/*
 * Shows a grid of apps fetched from a server, with a banner ad, an interstitial ad and a Skip
 * button to MainActivity. onCreate sets up the ads and runs AppListTask, which posts this app's
 * package name to Constant.ad_main, parses the JSON reply into Listdata1 items and publishes them
 * as the static Listdata1.backlist. Its onPostExecute builds a GridAdapter that takes that list
 * and installs it on the grid. Tapping a cell opens that app's store page, and Back shows a
 * rate-or-exit dialog.
 */
package rk.tech.shakelock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity1 extends Activity  implements View.OnClickListener{
    private InterstitialAd interstitial;
    int success=0;
    /**
     * Set in onCreate from the application context and read by the rate dialog to build the store
     * link.
     */
    public  static String PACKAGE_NAME;
    private Button btnSkip;
    GridView grid;
    /**
     * Each AppListTask's onPostExecute replaces this adapter. The item click listener reads the
     * list this adapter holds, so it stays null until the first task finishes.
     */
    GridAdapter gridadp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main1);

        // A "url" extra opens that address in whatever app handles ACTION_VIEW, and this activity
        // finishes instead of staying open.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString("url");
            if(value!=null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                finish();
            }

        }

        // All ad setup sits in one try with an empty catch. A failure there skips the remaining ad
        // steps but not the rest of onCreate.
        try {
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(Constant.BANNER_AD_PUB_ID);
            final RelativeLayout layout = findViewById(R.id.adView);
            layout.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);


            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(Constant.INTRESTITIAL_AD_PUB_ID);
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            interstitial.loadAd(interstitialRequest);

            // The interstitial is shown over this screen as soon as it reports loaded. A failed
            // load is ignored, so no ad appears.
            interstitial.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                public void onAdFailedToLoad(int error) {}
            });

        } catch (Exception e) {
        }
        PACKAGE_NAME =getApplicationContext().getPackageName();
        btnSkip = findViewById(R.id.skip);
        btnSkip.setOnClickListener(this);

        // This fetch runs only when isNetworkOnline finds mobile or Wi-Fi connected.
        if(this.isNetworkOnline()==true) {
            new AppListTask().execute(this.getPackageName());
        }

        grid=findViewById(R.id.gridview);
        // Each execution posts its own request and, when done, installs a fresh adapter in place
        // of the grid's previous one.
        new AppListTask().execute(this.getPackageName());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The position indexes the list the shown adapter holds.
                String url=gridadp.arr_data.get(pos).getLPackage();
                // Opens the store listing for the package name stored in the tapped item.
                gotostore(url);
            }
        });



    }


    /**
     * Reports online when the mobile or Wi-Fi network is connected. Any exception counts as
     * offline.
     */
    public boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()== NetworkInfo.State.CONNECTED) {
                status= true;
            }else {
                // Wi-Fi is checked only when mobile is not connected. For example, mobile
                // disconnected and Wi-Fi connected gives true, and neither connected gives false.
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()== NetworkInfo.State.CONNECTED)
                    status= true;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return status;
    }

    private void gotostore(String packagename) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +packagename)));
        }
    }






    /**
     * Starts MainActivity without finishing this one, so going back from there returns to this
     * grid.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip: {
                startActivity(new Intent(MainActivity1.this,MainActivity.class));
                break;
            }
        }
    }

    /**
     * super is not called, so Back never closes the screen by itself; only the dialog's Exit
     * button finishes it. The Rate App button opens this app's Play listing in a browser or store
     * app.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity1.this);

        // Setting Dialog Title
        alertDialog.setTitle("Rate !");

        // Setting Dialog Message
        alertDialog.setMessage("Rate this App .");

        // Setting Positive "Rate App" Button
        alertDialog.setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));

            }
        });
        // Setting Negative "Exit" Button
        alertDialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finish ends the activity. On Lollipop and later, finishAndRemoveTask also drops
                // the task from the recent-apps list.
                finish();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();

    }



    /**
     * Fetches the app list off the main thread and rebuilds the grid on it. The Bitmap result is
     * always null, and onPostExecute does not read it.
     */
    public class AppListTask extends AsyncTask<String, Void,Bitmap >
    {
        /**
         * Holds the reply's "success" value and stays 0 when the request or parsing fails before
         * reaching it.
         */
        int start=0;
        ArrayList<Listdata1> backList= new ArrayList<Listdata1>();
        @Override
        protected Bitmap doInBackground(String... params) {


            String packageName=params[0];

            String json_url=Constant.ad_main;
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(json_url);
            try
            {
                // The form body is URL-encoded, so a package named rk.tech.shakelock is sent as
                // pid=rk.tech.shakelock.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("pid", packageName));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                //convert response to string
                result=EntityUtils.toString(httpclient.execute(httppost).getEntity());
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws JSONException when "success" is missing or not a number. The catch
                // below then leaves the shared list untouched.
                start =jsonObject.getInt("success");

                // Parsing expects
                // {"success":1,"app_list":[{"app_name":…,"package_name":…,"icon_url":…}]}. Any
                // other success value skips the list entirely.
                if(start==1)
                {
                    JSONArray jsonArray = jsonObject.getJSONArray("app_list");
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                        // A missing key throws here and ends the loop. Items parsed before it have
                        // already been published.
                        String app_name = jsonObject2.getString("app_name");
                        String package_name = jsonObject2.getString("package_name");
                        String icon_url = jsonObject2.getString("icon_url");
                        Listdata1 listdata=new Listdata1();
                        listdata.setLname(app_name);
                        listdata.setLpackage(package_name);
                        listdata.setLicon(icon_url);
                        backList.add(listdata);
                        // Publishes a copy of this task's list so far as the static backlist, so
                        // an adapter never reads a list this loop still adds to. This only happens
                        // once at least one app has been parsed, so a failed fetch or an empty
                        // "app_list" leaves the previous list in place.
                        listdata.setBacklist(new ArrayList<Listdata1>(backList));
                    }
                }
            }
            catch (ClientProtocolException e) {
            } catch (IOException | JSONException e) {
            }
            // Every error is swallowed, so onPostExecute still runs and rebuilds the grid from
            // whatever backlist currently holds.
            return null;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            // The new adapter takes the list backlist refers to at construction. After a failed
            // fetch the grid shows the previous list, or nothing if none was ever published.
            gridadp = new GridAdapter(MainActivity1.this);
            grid.setAdapter(gridadp);
        }
    }





    /**
     * Renders each Listdata1 as a cell with an icon and a name, using the row_gift layout.
     */
    public static class GridAdapter extends BaseAdapter {
        private GridAdapter adapter;
        Context context;
        /**
         * Bound once when the adapter is created. A later setBacklist points the static field at a
         * new list but does not change this one.
         */
        ArrayList<Listdata1> arr_data = Listdata1.getBacklist();
        LayoutInflater inflater;
        int min=0;
        int max=2;

        public GridAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arr_data.size();
        }

        /**
         * Returns the position rather than the item, which is why the click listener reads
         * arr_data directly.
         */
        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Reuses a recycled cell when one is passed in, taking its ViewHolder from the tag. Views
         * are inflated and looked up only for new cells.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            final GridAdapter.ViewHolder RecordHolder;
            if(convertView==null){
                vi = inflater.inflate(R.layout.row_gift, null);
                RecordHolder = new GridAdapter.ViewHolder();
                RecordHolder.ltxt = vi.findViewById(R.id.ltxt);
                RecordHolder.licon = vi.findViewById(R.id.licon);
                vi.setTag(RecordHolder);
            } else {
                RecordHolder = (GridAdapter.ViewHolder) vi.getTag();
            }

            // Keeps the icon URL as the ImageView's tag. When Picasso loads into a reused
            // ImageView, it cancels that view's earlier request, so an old icon does not land on a
            // recycled cell.
            RecordHolder.licon.setTag(arr_data.get(position).getLicon());
            Picasso.with(context).load(arr_data.get(position).getLicon()).into(RecordHolder.licon);

            Random r = new Random();
            int i = r.nextInt(max - min + 1) + min;
            RecordHolder.ltxt.setText(arr_data.get(position).getLname());

            return vi;
        }

        public static class ViewHolder {
            public ImageView  licon;
            public TextView ltxt;
            public ImageView rate;
        }

        public void setAdapter(GridAdapter adapter) {
            this.adapter = adapter;
        }

        public GridAdapter getAdapter() {
            return adapter;
        }


    }


    /**
     * One app entry whose name, package and icon URL are empty strings until set. The static
     * backlist is shared by all instances and is the list each new adapter reads.
     */
    public static class Listdata1 {
        String lname = "";
        String lpackage = "";
        String licon = "";
        /**
         * Starts empty, so an adapter built before any successful fetch has zero cells.
         */
        public static ArrayList<Listdata1> backlist=new ArrayList<Listdata1>();


        public Listdata1() {

        }

        public String getLname() {
            return lname;
        }

        public void setLname(String lname) {
            this.lname = lname;
        }

        public String getLPackage() {
            return lpackage;
        }

        public void setLpackage(String lpackage) {
            this.lpackage = lpackage;
        }

        public String getLicon() {
            return licon;
        }

        public void setLicon(String lcon) {
            this.licon = lcon;
        }

        public static ArrayList<Listdata1> getBacklist() {
            return backlist;
        }

        /**
         * An instance method that replaces the shared static list for all readers. The instance it
         * is called on plays no other part.
         */
        public void setBacklist(ArrayList<Listdata1> backlist) {
            Listdata1.backlist = backlist;
        }


    }
}
