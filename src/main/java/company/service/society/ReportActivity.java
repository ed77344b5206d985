/*
 * Lists the loan summary rows for the logged-in user. onCreate reads the user id saved under
 * "name" in the "login" preferences and starts a LoanDetails task. Its doInBackground posts that
 * id to the "summary_list" endpoint and turns each element of the returned JSON array into a map
 * in LoanList. Its onPostExecute either binds LoanList to the ListView through a SimpleAdapter or
 * hides the list. The activity fields date and LoanList carry the parsed data from the background
 * thread to the UI thread.
 */
package company.service.society;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    ListView lv;
    ProgressDialog progressDialog;
    HashMap<String, String> postDataParams;
ArrayList<HashMap<String, String>> LoanList =
            new ArrayList<>();
    SimpleAdapter adapter;
    String loanno,date,ids,name,branchid,join,staffid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        lv = findViewById(R.id.list);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
        // Defaults to null when no login has been saved, and that null is what gets posted as
        // "userid".
        name=sharedPreferences.getString("name",null);
        branchid=sharedPreferences.getString("branchid",null);


        new LoanDetails().execute();

    }

    @Override
    protected void onDestroy() {
        // The loading dialog belongs to this screen's window, so it closes with the screen.
        progressDialog.dismiss();
        super.onDestroy();
    }
    public class LoanDetails extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ReportActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading.....");
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // date holds the date of the last parsed row. It stays null when no row
            // parsed, and then the list is hidden.
            if (date == null || date.isEmpty()){
                lv.setVisibility(View.GONE);
            }else {

                // The key and view arrays pair up by position, so for example "applicantname"
                // fills R.id.name and "transcationnumber" fills R.id.transactionid, and each key
                // must match the spelling used when the maps are built.
                adapter = new SimpleAdapter(ReportActivity.this.getBaseContext(), LoanList,
                        R.layout.report_lis, new String[]{"date", "loanno", "applicantname","amount","transcationnumber"},
                        new int[]{R.id.date, R.id.loanno, R.id.name,R.id.amount,
                                R.id.transactionid});
                lv.setAdapter(adapter);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            postDataParams = new HashMap<>();
            postDataParams.put("userid", name);

            HTTPURLConnection service = new HTTPURLConnection();
            String path = Contants.path+"summary_list";
            String response = service.ServerData(path, postDataParams);
            try {


                // A reply that is not a JSON array throws here, so no row is added and date stays
                // null.
                JSONArray jsonArray = new JSONArray(response);
                // A missing key in any element throws and ends the loop, keeping earlier rows:
                // with three elements where the second lacks "amount", only the first row is
                // listed, yet date already holds the second element's date.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject c = jsonArray.getJSONObject(i);
                    date = c.getString("date");

                    String loanno = c.getString("loanno");
                    String applicantname = c.getString("applicantname");
                    String amount = c.getString("amount");
                    String transcationnumber = c.getString("transcationnumber");


                    // tmp hash map for single loan entry
                    HashMap<String, String> hashmap = new HashMap<>();
                    // adding each child node to HashMap key => value
                    hashmap.put("date", date);
                    hashmap.put("loanno", loanno);
                    hashmap.put("applicantname", applicantname);
                    hashmap.put("amount", amount);
                    hashmap.put("transcationnumber", transcationnumber);

                    // adding entry to loan list
                    LoanList.add(hashmap);

                }
            } catch (JSONException e) {
                // The exception is swallowed, so onPostExecute still runs and shows whatever rows
                // were added before the failure.
                e.printStackTrace();
            }

            return null;
        }
        }}
