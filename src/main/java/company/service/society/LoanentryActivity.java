/*
 * Lets a logged-in user choose a loan number, see its EMI details and record a cash or cheque
 * payment on the server. onCreate wires the views, starts LoanNumbers for the number suggestions,
 * runs Getdata when a suggestion is chosen and runs LoanEntry on submit. Getdata stores the loan
 * details in activity fields, and LoanEntry posts them back with the chosen method and cheque
 * amount, so a number must be loaded before submitting. The tasks share response, postDataParams
 * and service, and Getdata and LoanEntry hold the screen with progressDialog while they run.
 */
package company.service.society;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanentryActivity extends AppCompatActivity {
    /**
     * Each task's doInBackground replaces this with a fresh HTTPURLConnection before its request.
     */
    HTTPURLConnection service = new HTTPURLConnection();
    /**
     * All three tasks write these fields. execute() runs tasks one at a time on AsyncTask's serial
     * executor, so their background steps never overlap on them.
     */
    HashMap<String, String> postDataParams;
    String response;
    JSONObject json;
    /**
     * Getdata fills loandate, emi, balance, str_name and the str_ ids, and LoanEntry fills result
     * and the result_ values.
     */
    String result, loginid, name, str_user, str_pass, branchid, loandate, emi, balance,
            str_name,str_loanno,str_loanid,str_accountno,result_transactionno,result_collectiontype;
    AutoCompleteTextView loanno;
    /**
     * The suggestion adapter is built over this list, so labels handed to the adapter end up here.
     */
    ArrayList<String> list = new ArrayList<>();
    TextView payment_date, tx_emi, tx_balance, tx_customername;
    Button submit;
    LinearLayout view_data;
    TextInputLayout chequeamount, cashamount;
    RadioGroup paymentradio;
    /**
     * Starts as the button checked in the layout, which is null when none is checked, and then
     * follows the checked method.
     */
    RadioButton button;
    String staffname;
    /**
     * Holds the latest Getdata or LoanEntry dialog, and stays null until one starts.
     */
    ProgressDialog progressDialog;
    /**
     * str_collectiontype and str_chequeamount are copied from the views on submit. The other
     * fields come from Getdata.
     */
    String str_accountid,str_paymentid,str_paymentdate,str_emi,str_collectiontype,str_chequeamount;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loanentry);
        payment_date = findViewById(R.id.paymentdate);
        tx_emi = findViewById(R.id.emi);
        tx_balance = findViewById(R.id.balance);
        tx_customername = findViewById(R.id.name);
        view_data = findViewById(R.id.viewdata);
        paymentradio = findViewById(R.id.cashmethod);
        submit = findViewById(R.id.submit);
        chequeamount = findViewById(R.id.chequeamount);
        int id = paymentradio.getCheckedRadioButtonId();
        button = findViewById(id);
        // This shows the cheque amount field for a cheque, and keeps button on the checked method,
        // which the request sends.
        paymentradio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                button = findViewById(checkedId);
                // Only the cheque id shows the amount field. Other ids leave its visibility as it
                // was.
                switch (checkedId) {
                    case R.id.cash:
                        chequeamount.setVisibility(View.GONE);
                        break;
                    case R.id.cheque:
                        chequeamount.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // name and branchid are null when the login preferences lack those keys.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
        name = sharedPreferences.getString("name", null);
        branchid = sharedPreferences.getString("branchid", null);
        loanno = findViewById(R.id.loanno);

        // This starts before the adapter exists. LoanNumbers hands its labels to the adapter on the
        // UI thread once loaded, and they become the suggestions.
        new LoanNumbers().execute();
        // Starts over the empty list, and the field filters its entries against the typed text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getBaseContext(), R.layout.support_simple_spinner_dropdown_item,list);
        loanno.setAdapter(adapter);
        loanno.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen label is what Getdata sends as loanno.
                str_loanno = loanno.getText().toString();
                new Getdata().execute();
                // The panel shows at once and holds earlier or empty values until Getdata's
                // onPostExecute fills it.
                view_data.setVisibility(View.VISIBLE);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied here because LoanEntry reads them off the UI thread.
                str_collectiontype = button.getText().toString();
                // The amount is read even when cash is checked and the field is hidden, so
                // whatever text the field holds is sent.
                str_chequeamount = chequeamount.getEditText().getText().toString();
                new LoanEntry().execute();

            }
        });

    }

    @Override
    protected void onDestroy() {
        // A dialog still loading belongs to this screen's window, so it closes with the screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads the loan numbers offered as suggestions for the logged-in user.
     */
    public class LoanNumbers extends AsyncTask<Void, Void, Void> {
        /**
         * Filled in doInBackground and read only in onPostExecute, which runs after doInBackground
         * returns.
         */
        ArrayList<String> labels = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The labels are added to the adapter here on the UI thread, which also refreshes the
            // dropdown.
            super.onPostExecute(aVoid);
            ((ArrayAdapter<String>) loanno.getAdapter()).addAll(labels);
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = "";

            postDataParams = new HashMap<String, String>();
            // userid carries the stored login name, which is null when the key is absent.
            postDataParams.put("userid",name);
            service = new HTTPURLConnection();
            String url = Contants.path + "getloanno";
            response = service.ServerData(url, postDataParams);

            try {
                // Parsing stops at a non-array reply or at an element without label, and earlier
                // labels are kept. With three elements whose second lacks label, one suggestion is
                // added.
                JSONArray jsonArray = new JSONArray(response);
                for (int i =0; i < jsonArray.length(); i++) {
                    JSONObject json_user = jsonArray.getJSONObject(i);
                    labels.add(json_user.getString("label"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Fetches the chosen loan's details into the activity's fields and shows them.
     */
    public class Getdata extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoanentryActivity.this);
            // It cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading.....");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            tx_balance.setText(balance);
            tx_emi.setText(emi);
            payment_date.setText(loandate);
            tx_customername.setText(str_name);

            // The number field can no longer take focus, so the loaded number cannot be edited
            // before submit.
            loanno.setFocusable(false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            response = "";

            postDataParams = new HashMap<String, String>();
            postDataParams.put("loanno",str_loanno);
            service = new HTTPURLConnection();
            String url = Contants.path + "get_loandetails";
            response = service.ServerData(url, postDataParams);

            try {
                // getString throws at the first missing key, so only the keys before it update
                // their fields. The rest keep earlier values, which are null on the first load.
                JSONObject jsonObject = new JSONObject(response);
                loandate = jsonObject.getString("loandate");
                // Two amounts come back. monthlyemi is shown in tx_emi, while e_mi goes into
                // str_emi, and LoanEntry posts str_emi as emi.
                emi = jsonObject.getString("monthlyemi");
                balance = jsonObject.getString("balance");
                str_name = jsonObject.getString("applicantname");
                str_loanid = jsonObject.getString("loanid");
                str_accountno = jsonObject.getString("accountno");
                str_accountid = jsonObject.getString("accountid");
                str_paymentid = jsonObject.getString("paymentid");
                str_paymentdate = jsonObject.getString("paymentdate");
                str_emi = jsonObject.getString("e_mi");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Posts the loaded loan details with the chosen method and cheque amount and, on a yes result,
     * shows the transaction.
     */
    public class LoanEntry extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoanentryActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading.....");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Only the exact string yes opens the dialog. A null or other result just closes the
            // progress dialog.
            if (Objects.equals(result, "yes")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(LoanentryActivity.this);
                LayoutInflater inflater = LayoutInflater.from(LoanentryActivity.this);
                View mView = inflater.inflate(R.layout.alert_layout, null);
                TextView collectiontype = mView.findViewById(R.id.collectiontype);
                TextView transactionid = mView.findViewById(R.id.transactiono);
                transactionid.setText(result_transactionno);
                collectiontype.setText(result_collectiontype);
                alert.setMessage("Transaction Status : Success");
                alert.setView(mView);
                // Both buttons only close the dialog, and the screen stays on the loaded loan.
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();


                    }
                });
                alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();


                    }
                });
                alert.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = "";
            // Cleared first, so a failed request or parse leaves it null instead of an earlier
            // yes.
            result = null;
            postDataParams = new HashMap<String, String>();
            // collectiontype is the checked button's text as copied on submit.
            postDataParams.put("collectiontype",str_collectiontype);
            postDataParams.put("chequeamount",str_chequeamount);
            // branchname carries the stored branch id, and user carries the login name.
            postDataParams.put("branchname", branchid);
            postDataParams.put("user", name);
            postDataParams.put("loanno", str_loanno);
            postDataParams.put("loanid", str_loanid);
            postDataParams.put("accountno", str_accountno);
            postDataParams.put("accountid", str_accountid);
            postDataParams.put("paymentid", str_paymentid);
            postDataParams.put("paymentdate", str_paymentdate);

            // emi is the e_mi value from Getdata, not the monthlyemi shown on screen.
            postDataParams.put("emi", str_emi);


            service = new HTTPURLConnection();
            String url = Contants.path + "create_transcation";
            response = service.ServerData(url, postDataParams);

            try {
                json = new JSONObject(response);
                result = json.getString("result");
                result_transactionno = json.getString("transcationnumber");
                // The collection type shown in the dialog is taken from the server's reply.
                result_collectiontype = json.getString("collectiontype");


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
