package com.altevo.easycoder;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the AI service for a hint on the user's code and shows it.
 */
public class CodeCorrectionManager {
    String TAG = "CodeCorrection";
    Context context;
    RequestQueue queue;
    String aiUrl = "http://api.example:5117/";

    public CodeCorrectionManager(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(context);
    }

    /** A hint for a Java program that failed a test case. */
    public void showAICodeHints(String code, int lessonID, String testInput, String expectedOutput, String solutionCode) {
        Map<String, String> params = new HashMap<>();
        params.put("user_code", code);
        params.put("lesson_id", "" + lessonID);
        params.put("test_input", "" + testInput);
        params.put("expected_output", "" + expectedOutput);
        params.put("solution_code", "" + solutionCode);
        requestHint("code_hint_ai", params);
    }

    /** A hint for a web lesson whose task is not completed. */
    public void showAICodeHintsWeb(String userCode, int lessonID, String objective, String starterCode, String correctCode) {
        Map<String, String> params = new HashMap<>();
        params.put("user_code", userCode);
        params.put("lesson_id", "" + lessonID);
        params.put("objective", objective);
        params.put("starter_code", starterCode);
        params.put("correct_code", correctCode);
        requestHint("web_code_hint_ai", params);
    }

    private void requestHint(String endpoint, Map<String, String> params) {
        StringRequest request = new StringRequest(Request.Method.POST, aiUrl + endpoint,
                response -> {
                    Log.d(TAG, response);
                    try {
                        String hint = new JSONObject(response).getString("result");
                        Toast.makeText(context, "Hint: " + hint, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            Log.e(TAG, error.toString());
            Toast.makeText(context, "Unable to get a hint, try again later", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /** The code without its // and block comments; string and char literals are kept whole. */
    public static String removeComments(String code) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (code.startsWith("//", i)) {
                while (i < code.length() && code.charAt(i) != '\n')
                    i++;
            } else if (code.startsWith("/*", i)) {
                int end = code.indexOf("*/", i + 2);
                i = end < 0 ? code.length() : end + 2;
            } else if (c == '"' || c == '\'') {
                int start = i++;
                while (i < code.length() && code.charAt(i) != c && code.charAt(i) != '\n')
                    i += code.charAt(i) == '\\' ? 2 : 1;
                i = Math.min(i + 1, code.length());
                out.append(code, start, i);
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
