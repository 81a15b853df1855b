/*
 * Loads a lesson catalogue from an app asset chosen by the course language, splits it into modules
 * and parses each module into Lesson records, and exchanges progress data with a backend over
 * HTTP. The constructor builds the backend base URL from a shared-preferences value and then
 * starts fetching the user's completed lesson IDs into completedLessons, which parseData and
 * getCompletionPercent later read. getData and getChallenges fetch on a background thread while
 * the caller polls for a few seconds. The other server calls go through a Volley queue and report
 * back only by setting fields such as statusesReady, promoReady, validCode and testAttempts, which
 * callers check to know when results have arrived.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelManager {
    public Context context;
    /**
     * Whole asset text as last loaded by loadLessonDataFromAsset; getCompletionPercent scans it
     * line by line, so it must be loaded before that call.
     */
    String text;
    /**
     * Overwritten with the server's attempt count when a failed-attempt post returns success 1;
     * otherwise it keeps its previous value.
     */
    int testAttempts = 0;
    /**
     * Completion flags for asynchronous work: ready is set by getData and getChallenges,
     * promoReady by verifyPromoCode, and statusesReady by getCompletedLessons.
     */
    public boolean ready, promoReady, statusesReady;
    /**
     * One entry per module chunk of the asset; the indexes used in getModuleData select entries of
     * this array.
     */
    private String[] lesson_data;
    /**
     * Read only after promoReady turns true, since verifyPromoCode clears it and sets it from the
     * response.
     */
    boolean validCode;
    public String userID;
    /**
     * Comma-separated lesson IDs with a leading comma, for example ",3,7,", so that a lookup for
     * ",7," cannot match inside 17; null until the server answers.
     */
    public String completedLessons;
    public String output;
    public String TAG = "LevelManager";
    /**
     * Chooses the asset file, the URL subfolder in getData, the module table in getModuleData and
     * the challenge query; lesson_data is loaded with this value in the constructor, so a later
     * change needs reloadModuleData.
     */
    String codeLanguage = "java";// "java", "python", "web"
    /**
     * In getData each kind maps to its own URL folder and file extension; only ACTIVITY uses .txt.
     */
    enum DataType{
        ACTIVITY,
        PROGRAM,
        PROJECT,
        CHALLENGE
    }
    /**
     * Default only; the two-argument constructor replaces it with a URL built from stored
     * configuration.
     */
    String domainUrl = "https://backend.example/ezcoder/";

    /**
     * Created only by the two-argument constructor; objects from the no-argument constructor have
     * no queue, context or lesson data, so the network and asset methods need the other
     * constructor.
     */
    RequestQueue queue;

    public LevelManager(){

    }
    /**
     * The order matters: the queue and domainUrl must both be set before getCompletedLessons,
     * which builds its URL from domainUrl and adds a request to the queue.
     */
    public LevelManager(String UID, Context context){
        userID = UID;
        this.context = context;
        lesson_data = loadLessonDataFromAsset(context);

        // Instantiate the RequestQueue.
        queue = Volley.newRequestQueue(context);

        SharedPreferences remoteConfigs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainUrl = "https://" + remoteConfigs.getString("main_domain", context.getString(R.string.defaultBackendDomain)) + "/ezcoder/";

        getCompletedLessons();
    }

    /**
     * Starts a fetch on a new thread and polls for its result for about two seconds. It returns
     * the body with line breaks removed, or null when the fetch fails or is slower than that;
     * failures are only printed, so null is the caller's only signal.
     */
    public  String getData(DataType type, String id){
        output = "";
        ready = false;
        // this call's own result: a thread left from an earlier call that timed out can't touch it
        final AtomicReference<String> result = new AtomicReference<>();
        new Thread() {
            public void run() {

                try {
                    String url = domainUrl;
                    switch (type){
                        case PROGRAM:
                            url += "programs/" + id + ".json";
                            break;
                        case CHALLENGE:
                            url += "challenges/" + id + ".json";
                            break;
                        case ACTIVITY:
                            url += "activities/" + id + ".txt";
                            break;
                        case PROJECT:
                            url +=  "projects/" + id + ".json";
                            break;
                    }
                    // Inserts a language folder before the file name: a PROGRAM with id 12 in
                    // python becomes domainUrl + "programs/python/12.json", because "/12." is
                    // replaced with "/python/12.".
                    if(codeLanguage.equals("python"))
                        url = url.replace("/"+id + ".", "/python/"+id + ".");
                    else if(codeLanguage.equals("web"))
                        url = url.replace("/"+id + ".", "/web/"+id + ".");

                    URL mURL = new URL(url);

                    HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
                    // A non-200 status throws, and the catch below leaves result unset, so the
                    // polling loop times out and getData returns null.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

                        throw new RuntimeException("HTTP error code : "
                                + conn.getResponseCode() + " : "+url);
                    }

                    BufferedReader responseBuffer = new BufferedReader(
                            new InputStreamReader((conn.getInputStream())));

                    // readLine drops line terminators, so the lines are joined with no separator
                    // between them.
                    String line, response = "";
                    while ((line = responseBuffer.readLine()) != null) {
                        response += line;
                    }
                    responseBuffer.close();
                    conn.disconnect();
                    System.out.println(response);

                    // Set only after the full body is read, so the poller never sees a partial
                    // response.
                    result.set(response);

                } catch (IOException | RuntimeException e) {

                    e.printStackTrace();

                }

            }
        }.start();

        // Twenty checks 100 ms apart give a wait of about two seconds; the caller's thread is
        // blocked for that time.
        for(int attempt = 0; attempt < 20; attempt++){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(result.get() != null) {
                output = result.get();
                ready = true;
                return output;
            }
        }

        return null;
    }


    public  void reloadModuleData(){
        lesson_data = loadLessonDataFromAsset(context);
    }
    /**
     * Maps a course title to a module index for the current language. Any unknown title falls to
     * the last index (15 for python, 3 for web, 19 for java), and lesson_data must have at least
     * that many chunks or parseData throws.
     */
    public ArrayList<Lesson> getModuleData(String course) {

        ArrayList<Lesson> moduleData = null;

        if(codeLanguage.equals("python")) {
            switch (course) {
                case "Intro":
                    moduleData = parseData(0, lesson_data);
                    break;
                case "Variables":
                    moduleData = parseData(1, lesson_data);
                    break;
                case "Numbers":
                    moduleData = parseData(2, lesson_data);
                    break;
                case "Strings":
                    moduleData = parseData(3, lesson_data);
                    break;
                case "Logic":
                    moduleData = parseData(4, lesson_data);
                    break;
                case "Data Structures":
                    moduleData = parseData(5, lesson_data);
                    break;
                case "Loops":
                    moduleData = parseData(6, lesson_data);
                    break;
                case "Functions":
                    moduleData = parseData(7, lesson_data);
                    break;
                case "Objects (O.O.P.)":
                    moduleData = parseData(8, lesson_data);
                    break;
                case "Errors":
                    moduleData = parseData(9, lesson_data);
                    break;
                case "Files":
                    moduleData = parseData(10, lesson_data);
                    break;
                case "Modules":
                    moduleData = parseData(11, lesson_data);
                    break;
                case "Web APIs":
                    moduleData = parseData(12, lesson_data);
                    break;
                case "Algorithms":
                    moduleData = parseData(13, lesson_data);
                    break;
                case "Machine Learning":
                    moduleData = parseData(14, lesson_data);
                    break;
                default:
                    moduleData = parseData(15, lesson_data);
                    break;
            }
        }else if(codeLanguage.equals("web")) {
            switch (course) {
                case "HTML":
                    moduleData = parseData(0, lesson_data);
                    break;
                case "CSS":
                    moduleData = parseData(1, lesson_data);
                    break;
                case "JavaScript":
                    moduleData = parseData(2, lesson_data);
                    break;
                default:
                    moduleData = parseData(3, lesson_data);
                    break;
            }
        }else{
            switch (course) {
                case "Intro":
                    moduleData = parseData(0, lesson_data);
                    break;
                case "Variables":
                    moduleData = parseData(1, lesson_data);
                    break;
                case "Inputs":
                    moduleData = parseData(2, lesson_data);
                    break;
                case "Comparisons":
                    moduleData = parseData(3, lesson_data);
                    break;
                case "Conditions":
                    moduleData = parseData(4, lesson_data);
                    break;
                case "Loops":
                    moduleData = parseData(5, lesson_data);
                    break;
                case "Arrays":
                    moduleData = parseData(6, lesson_data);
                    break;
                case "Methods":
                    moduleData = parseData(7, lesson_data);
                    break;
                case "Strings":
                    moduleData = parseData(8, lesson_data);
                    break;
                case "Classes":
                    moduleData = parseData(9, lesson_data);
                    break;
                case "Inheritance":
                    moduleData = parseData(10, lesson_data);
                    break;
                case "Errors":
                    moduleData = parseData(11, lesson_data);
                    break;
                case "Files":
                    moduleData = parseData(12, lesson_data);
                    break;
                case "Internet":
                    moduleData = parseData(13, lesson_data);
                    break;
                case "Data Structures":
                    moduleData = parseData(14, lesson_data);
                    break;
                case "Scope & Access":
                    moduleData = parseData(15, lesson_data);
                    break;
                case "Advanced O.O.P":
                    moduleData = parseData(16, lesson_data);
                    break;
                case "Algorithms":
                    moduleData = parseData(17, lesson_data);
                    break;
                case "Java Concepts":
                    moduleData = parseData(18, lesson_data);
                    break;
                default:
                    moduleData = parseData(19, lesson_data);
                    break;
            }
        }


        return moduleData;
    }

    /**
     * Opens the asset matching codeLanguage and stores its full text in the text field. It returns
     * the chunks between separator lines of "<#####>" surrounded by blank lines, one chunk per
     * module, or null on an IOException, in which case text keeps its previous value.
     */
    public String[] loadLessonDataFromAsset(Context context) {
        try {
            // Load the data from the stored lesson files
            InputStream is = null;
            if(codeLanguage.equals("python"))
                is = context.getAssets().open("level_data_py.dat");
            else if(codeLanguage.equals("web"))
                is = context.getAssets().open("level_data_web.dat");
            else
                is = context.getAssets().open("level_data_java.dat");

            // The buffer is sized from available() and filled by a single read, so the whole asset
            // is read in one call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, StandardCharsets.UTF_8);
            return text.split("\n\n<#####>\n\n");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the share of countable lessons that are completed as a whole percentage, or -1 while
     * completedLessons is null or when no countable lessons exist.
     */
    public int getCompletionPercent(){
        if(completedLessons == null)
            return -1;

        // Get percentage of lesson completion overall //
        int count = 0, countTotal = 0;
        Scanner scan = new Scanner(text);
        while(scan.hasNextLine()) {
            String line = scan.nextLine();
            // A line with " <:> " is a lesson record; records mentioning bonus are counted apart
            // for the log only, and lines with a field that is exactly 0 between delimiters are
            // left out of both counts.
            if (line.contains(" <:> ") && !line.contains("<:> 0 <:>") && !line.contains("bonus"))
                countTotal++;
            else if (line.contains("bonus"))
                count++;
        }
        int countAll = countTotal + count;

        Log.d("Bonus Percentage", ((count * 100) / countAll) + "%  " + count + "/" + (countAll));

        count = 0;
        // Each ID counts when it appears as a whole field "<:> id <:>" anywhere in the text; with
        // 10 matches among 40 countable lessons the result is 25, and integer division turns 7 of
        // 30 into 23.
        String[] completedIDs = completedLessons.split(",");
        for(String compID : completedIDs){
            if(text.contains("<:> " + compID + " <:>"))
                count++;
        }
        if(countTotal == 0)
            return -1;
        Log.d(TAG, "Completed: " + count + "   Total: " + countTotal);
        return ((count * 100) / countTotal);
    }


    /**
     * Splits one module chunk into records on "@#\n" and each record into six fields on " <:> ":
     * title, description, numeric ID, type, content and metadata. A record with fewer fields or a
     * non-numeric ID throws. For "Hi <:> d <:> 5 <:> video <:> v1 <:> m <:>\n" the last field is
     * "m <:>\n", and the two replacements below reduce it to "m".
     */
    public ArrayList<Lesson> parseData(int lessonNum, String[] lesson_data) {
        String[] split = lesson_data[lessonNum].split("@#\n");

        ArrayList<Lesson> lessons = new ArrayList<>();
        for (String spl : split) {
            Lesson newLesson = new Lesson();

            String[] chunks = spl.split(" <:> ");
            newLesson.title = chunks[0];
            newLesson.description = chunks[1];
            newLesson.id = Integer.parseInt(chunks[2]);
            // A lesson is marked completed only when ",ID," appears, which relies on the leading
            // comma added to completedLessons.
            newLesson.completed =  completedLessons != null && completedLessons.contains("," + chunks[2] + ",");
            newLesson.type = chunks[3];
            newLesson.content = chunks[4];
            newLesson.metadata = chunks[5].replace("\n", "").replace(" <:>", "");

            lessons.add(newLesson);
        }
        return lessons;
    }

    /**
     * Updates the local list at once, before the server answers: ",3,7," with lessonID 9 becomes
     * ",3,7,9,".
     */
    public void setLessonComplete(int lessonID){
        // until the completed lessons arrive, the list starts empty instead of with "null"
        completedLessons = (completedLessons == null ? "," : completedLessons) + lessonID + ",";

        String lessonCompleteURL = domainUrl + "app/code-database/lesson_complete.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, lessonCompleteURL,
                response -> {
                    Log.d("setLessonResponse", response);
                }, error -> {
            error.printStackTrace();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", userID);
                params.put("lesson_id", "" + lessonID);

                return params;
            }

        };
        // Uses the default timeout and backoff multiplier and allows up to two retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Asks the server for the user's completed lesson IDs and stores them with a comma prepended:
     * a response of "3,7," becomes ",3,7,". On error, completedLessons keeps its value and
     * statusesReady stays false.
     */
    public void getCompletedLessons(){

        String completedLessonsURL = domainUrl + "app/code-database/get_completed.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, completedLessonsURL,
                response -> {
                    Log.d("getCompletedResponse", response);
                    completedLessons = ("," + response);
                    statusesReady = true;
                }, error -> Log.d("getCompletedError", error.toString())){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);

                return params;
            }

        };
        // Cleared before the request is queued, so callers see false until the response handler
        // sets it.
        statusesReady = false;
        queue.add(stringRequest);

    }

    // Function to walk to the next lesson if there are no more recordings in the current lesson context
    public String getNextVideoNames(int lessonNum, int context) {
        // The end of the module list has been reached, so there is no next video.
        if(lessonNum == lesson_data.length)
            return null;
        ArrayList<Lesson> lessonUnit = parseData(lessonNum, lesson_data);
        String videoName = null;

        // Scans lessons after position context in this module; the recursive call passes -1 so
        // that the next module is scanned from its first lesson.
        for (int i = context + 1; i < lessonUnit.size(); i++) {
            // If it's a video or project type lesson //
            if (lessonUnit.get(i).type.equals("video") || lessonUnit.get(i).type.equals("project")) {
                // Only the first video or project lesson is kept, and the loop stops at the second
                // one. For types [text, video a, quiz, video b] with context 1, index 1 is skipped
                // and "b" is returned.
                if(videoName == null){
                    videoName = lessonUnit.get(i).content;
                }else
                    break;
            }
        }
        if (videoName == null) {
            // No more videos left in this lesson, so go to next //
            return getNextVideoNames(lessonNum + 1, -1);

        }
        return videoName;
    }


    public ArrayList<String[]> getChallenges() {
        ready = false;
        ArrayList<String[]> challengeList = new ArrayList<>();
        output = "";
        // this call's own result, as in getData
        final AtomicReference<String> result = new AtomicReference<>();

        new Thread() {
            public void run() {

                try {
                    URL url;
                    if(codeLanguage.equals("python"))
                        url = new URL(domainUrl + "app/code-database/get_challenges.php?lang=python");
                    else if(codeLanguage.equals("web"))
                        url = new URL(domainUrl + "app/code-database/get_challenges.php?lang=web");
                    else
                        url = new URL(domainUrl + "app/code-database/get_challenges.php");

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new RuntimeException("HTTP error code : "
                                + conn.getResponseCode());
                    }

                    BufferedReader responseBuffer = new BufferedReader(
                            new InputStreamReader((conn.getInputStream())));
                    String line, response = "";
                    while ((line = responseBuffer.readLine()) != null) {
                        response += line;
                    }
                    responseBuffer.close();
                    conn.disconnect();

                    result.set(response);


                } catch (IOException | RuntimeException e) {

                    e.printStackTrace();

                }

            }
        }.start();
        for(int i = 0; i < 30;i++){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(result.get() != null) {
                output = result.get();
                ready = true;
                String[] challenges = output.split("</br>");
                for(String chal : challenges)
                    challengeList.add(chal.split("#@"));
                return challengeList;
            }
        }
        Log.d("LevelManager", "Error" + challengeList.size());
        return null;
    }

    /**
     * Posts a failed test run and, when the JSON reply has success 1, stores its attempts count in
     * testAttempts. A reply that is not JSON is only printed.
     */
    public void setFailedAttempt(int lessonId, String code, String testInput, String expectedOutput, String codeOutput){
        String failedAttemptURL = domainUrl + "app/code-database/failed_attempt.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, failedAttemptURL,
                response -> {
                    Log.d("setFailedLessonResponse", response);
                    try {
                        JSONObject jsonObjectResponse = new JSONObject(response);
                        if(jsonObjectResponse.getInt("success") == 1)
                            testAttempts = jsonObjectResponse.getInt("attempts");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            error.printStackTrace();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("lesson_id", "" + lessonId);
                // Concatenating with "" turns a null argument into the text "null" rather than
                // leaving the parameter out.
                params.put("code", "" + code);
                params.put("test_input", "" + testInput);
                params.put("expected_output", "" + expectedOutput);
                params.put("code_output", "" + codeOutput);

                return params;
            }

        };
        queue.add(stringRequest);
    }

    public void addSyntaxError(String userCode, String err){

        String correctionUrl = domainUrl + "app/code-database/update_syntax_errors.php";
        // Computed before the request is built: comments are removed by CodeCorrectionManager and
        // then all carriage returns and newlines are dropped, so the trimmed form is one line.
        String trimmedUserCode = CodeCorrectionManager.removeComments(userCode).replace("\r", "").replace("\n", "");
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, correctionUrl,
                response -> {
                    Log.d("setFailedLessonResponse", response);

                }, error -> {
            error.printStackTrace();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("user_code", userCode);
                params.put("suggestion", "");
                params.put("error", err);
                params.put("trimmed_code", trimmedUserCode);
                params.put("user_id", userID);

                return params;
            }

        };
        queue.add(stringRequest);

    }

    /**
     * Clears both flags and then posts the code; promoReady becomes true on success and on error
     * alike. validCode is true only when the reply is JSON with success 1, so an empty, malformed
     * or failed reply leaves it false.
     */
    public void verifyPromoCode(String pCode) {
        promoReady = false;
        validCode = false;

        String verifyCodeUrl = domainUrl + "app/code-database/update_promocode.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, verifyCodeUrl,
                response -> {
                    Log.d(TAG, response);
                    if(!response.isEmpty()){
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if(jObj.getInt("success") == 1)
                                validCode = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    promoReady = true;
                }, error -> {
            Log.e(TAG, error.toString());
            promoReady = true;
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("promocode", pCode);
                params.put("verify_mode", "1");

                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * The percentage is computed once, before the request is built, so it is -1 when completed
     * lessons have not yet arrived. bonusUnlocked is sent as 1 or 0, and course is sent as the
     * current codeLanguage.
     */
    public void setCompletionProgress(int moduleID, String moduleTag, boolean bonusUnlocked) {
        int progress = getCompletionPercent();

        String completionProgUrl = domainUrl + "app/code-database/update_completion_progress.php";


        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, completionProgUrl,
                response -> Log.d("setCompletionProgress_Response", response), error -> error.printStackTrace()){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("user_id", userID);
                params.put("course", codeLanguage);
                params.put("progress", "" + progress);
                params.put("last_module", moduleTag);
                params.put("last_module_index", "" + moduleID);
                params.put("bonus_unlocked", "" + (bonusUnlocked ? 1 : 0));

                return params;
            }

        };
        queue.add(stringRequest);

    }
}
