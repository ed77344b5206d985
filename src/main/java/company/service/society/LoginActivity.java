/*
 * Checks a username and password against the server and, when the reply carries a user id, saves
 * the session and opens MainActivity. Each button press copies the two fields into activity fields
 * and starts a Login task. Its onPreExecute shows a non-cancelable dialog. Its doInBackground
 * posts the credentials to the "validate" endpoint and parses the JSON reply into loginid,
 * staffname and branchid. Its onPostExecute, back on the UI thread, reads those fields and either
 * shows an error toast or saves them to the "login" preferences.
 */
package company.service.society;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity  extends AppCompatActivity {
    HTTPURLConnection service= new HTTPURLConnection();
HashMap<String,String> postDataParams;
    /**
     * str_user and str_pass are written on the UI thread before the task starts and read by
     * doInBackground, while loginid, staffname and branchid flow the other way.
     */
    String str_user,result,str_pass,response,loginid,staffname,branchid;

    ProgressDialog progressDialog;
    JSONObject json;

    String path= Contants.path+"validate";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final TextInputEditText username=findViewById(R.id.username);
        final TextInputEditText password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                str_user = username.getText().toString();
                str_pass = password.getText().toString();

                // A fresh Login instance is created per click because an AsyncTask can be executed
                // only once.
                new Login().execute();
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



    public class Login extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Loading.....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // A null loginid is the only failure signal used here. doInBackground clears it, then
            // sets it only when "result" and "usersid" both parse.
            if (loginid==null)
            {
                Toast.makeText(LoginActivity.this," Username or Password Incorrect",Toast.LENGTH_SHORT).show();

            }else{

                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("login", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                // The user id goes under the key "name", which ReportActivity reads back and sends
                // as "userid".
                editor.putString("name",loginid);
                editor.putString("staffname",staffname);
                editor.putString("branchid",branchid);
                editor.commit();
                Intent in = new Intent(LoginActivity.this,MainActivity.class);
                startActivity(in);

            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            response="";
            // Without this reset, a failed attempt after a successful one would still see the old
            // id and count as a success.
            loginid=null;
            postDataParams = new HashMap<>();
            postDataParams.put("username",str_user);
            postDataParams.put("password",str_pass);
            service = new HTTPURLConnection();

            response = service.ServerData(path,postDataParams);
            try {

                json = new JSONObject(response);

                // getString throws JSONException when a key is absent, so a reply without "result"
                // skips every later assignment and loginid stays null.
                result = json.getString("result");

                loginid=json.getString("usersid");
                // If "usersid" parsed but this key or the next is missing, loginid is already set,
                // so the attempt counts as a success while staffname or branchid keep their
                // earlier values.
                staffname=json.getString("username");
                branchid=json.getString("branchsid");


            } catch (JSONException e) {
                // A reply that is not a JSON object, such as an empty string, also ends up here,
                // and onPostExecute then reports the failure.
                e.printStackTrace();
            }
            return null;
        }}
}
