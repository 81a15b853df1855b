/*
 * Runs a six-panel onboarding questionnaire inside one activity, showing one panel at a time and
 * collecting the user's answers. onCreate wires every card and button to onClick, and each answer
 * tap stores a value, appends a line to summary and calls goToScreen to reveal the next panel.
 * Beginners skip the objective panel, and the "challenge" and "create" objectives skip the style
 * and priority panels. Any goal card on the last panel saves objective, summary and experience to
 * the "settings" preferences, then relaunches the app through triggerRebirth.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

//Screens:
//#1 say welcome and start
//#2 asks experience level
//#3 asks objective  (learn, challenges, write code)
//#4 asks learning styles (practical, video, tutorials, reading)
//#5 assess learning priority (theory, a project, just balance)
//#6 asks reason for learning (project, career, to sharpen mind)

/*
* Perhaps you should add a level 0 for complete beginner
* */

public class IntroActivity extends AppCompatActivity implements  View.OnClickListener{



    /**
     * The six question panels from the intro layout; goToScreen hides every one of them, so all
     * must be bound before it is first called.
     */
    ConstraintLayout screen1, screen2, screen3, screen4, screen5, screen6;
    TextView  desc;
    ImageView levelIndicator, codeImg;
    SharedPreferences sharedPref;
    /**
     * Created once in onCreate and reused by setUserPreferences, so saving only works after
     * onCreate has run.
     */
    SharedPreferences.Editor sharedPrefEditor;
    //default experience is 1, beginner
    int experience =1;
    /**
     * The four answer strings stay null until their card is tapped, and learnStyle and priorities
     * stay null on the challenge/create path.
     */
    String objective, learnStyle, priorities, goal, codeLanguage = "java";

    // starts with the default experience, which a tap on an experience button replaces
    String summary = "Experience: Beginner\n";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        screen1 = findViewById(R.id.screen1);
        screen2 = findViewById(R.id.screen2);
        screen3 = findViewById(R.id.screen3);
        screen4 = findViewById(R.id.screen4);
        screen5 = findViewById(R.id.screen5);
        screen6 = findViewById(R.id.screen6);

        desc = findViewById(R.id.descTxt);
        levelIndicator = findViewById(R.id.levelIndicatorImg);
        codeImg = findViewById(R.id.codeImg);

        // Hides every panel except the welcome panel, whatever visibility the layout declared.
        goToScreen(screen1);


        findViewById(R.id.cardLearn).setOnClickListener(this);
        findViewById(R.id.cardChallenge).setOnClickListener(this);
        findViewById(R.id.cardCreate).setOnClickListener(this);
        findViewById(R.id.cardAll).setOnClickListener(this);
        findViewById(R.id.continueBtn).setOnClickListener(this);
        findViewById(R.id.continueBtn2).setOnClickListener(this);

        findViewById(R.id.btnBeginner).setOnClickListener(this);
        findViewById(R.id.btnModerate).setOnClickListener(this);
        findViewById(R.id.btnAdvanced).setOnClickListener(this);

        findViewById(R.id.cardAHandsOn).setOnClickListener(this);
        findViewById(R.id.cardAVidTutorials).setOnClickListener(this);
        findViewById(R.id.cardATheory).setOnClickListener(this);
        findViewById(R.id.cardANoPref).setOnClickListener(this);

        findViewById(R.id.cardBBalance).setOnClickListener(this);
        findViewById(R.id.cardBConcepts).setOnClickListener(this);
        findViewById(R.id.cardBProjects).setOnClickListener(this);

        findViewById(R.id.cardCCareer).setOnClickListener(this);
        findViewById(R.id.cardCNoGoal).setOnClickListener(this);
        findViewById(R.id.cardCProject).setOnClickListener(this);
        findViewById(R.id.cardCSharpen).setOnClickListener(this);


        // Private preferences file; the editor is kept so answers can be written in one commit at
        // the end.
        sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        sharedPrefEditor = sharedPref.edit();


        TextView textViewIntroLearn = findViewById(R.id.textViewIntroLearn);
        TextView textViewIntroCreate = findViewById(R.id.textViewIntroCreate);

        // For "python" or "web" the learn and create cards get language-specific labels; any other
        // value, including the default "java", keeps the layout's text.
        if(codeLanguage.equals("python")){
            textViewIntroLearn.setText("Learn the Python Language");
            textViewIntroCreate.setText("Develop and run your Python Code");
        } else if(codeLanguage.equals("web")) {
            textViewIntroLearn.setText("Learn HTML / CSS / Javascript");
            textViewIntroCreate.setText("Create / Design websites");

        }

        // Grows the welcome text from zero to full size about its own centre, since both pivots
        // are half of the view's size relative to itself; fill-after keeps it at full size once
        // the 500 ms run ends.
        Animation animation = new ScaleAnimation(.0f, 1f, .0f,  1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animation.setFillAfter(true);
        animation.setDuration(500);
        findViewById(R.id.textViewWelcome).startAnimation(animation);

        CacheManager cacheManager = new CacheManager();
        cacheManager.addVideo(getApplicationContext(), "code-film1");


    }





    @Override
    public void onClick(View v) {
        // The experience buttons only update the preview and the stored level, while every other
        // handled id moves to another panel or finishes the flow.
        switch (v.getId()){
            case R.id.btnBeginner:
                desc.setText("No coding experience \n" +
                        "New to programming");
                levelIndicator.setImageResource(R.drawable.level1);
                codeImg.setImageResource(R.drawable.code_files1);

                // Assigns summary rather than appending, so repeated taps leave a single
                // experience line, for example Moderate then Beginner gives just "Experience:
                // Beginner\n"; this works because experience is chosen before any other line is
                // appended.
                experience = 1;
                summary = "Experience: Beginner\n";


                break;

            case R.id.btnModerate:

                    desc.setText("Some coding experience \n" +
                            "Created simple programs before");
                    levelIndicator.setImageResource(R.drawable.level2);
                    codeImg.setImageResource(R.drawable.code_files2);


                experience = 2;
                summary = "Experience: Intermediate\n";


                break;

            case R.id.btnAdvanced:

                    desc.setText("Experienced PROgrammer \n" +
                            "Worked on big projects before");
                    levelIndicator.setImageResource(R.drawable.level3);
                    codeImg.setImageResource(R.drawable.code_files3);

                experience = 3;
                summary = "Experience: Advanced\n";


                break;

            case R.id.continueBtn:
                goToScreen(screen2);
                break;

            case R.id.continueBtn2:
                // A beginner (experience 1) never sees the objective panel and is given the same
                // objective and summary line that cardLearn would set; levels 2 and 3 go on to
                // choose an objective.
                if(experience == 1){
                    goToScreen(screen4);
                    objective = "learn";
                    summary += "Objective: Learn to code\n";
                } else{
                    goToScreen(screen3);
                }
                break;

            case R.id.cardLearn:
                objective = "learn";
                summary += "Objective: Learn to code\n";
                goToScreen(screen4);
                break;


            // Challenge and create jump straight to the goal panel, so their summaries have no
            // learning-style or priority lines.
            case R.id.cardChallenge:
                objective = "challenge";
                summary += "Objective: Complete Challenges\n";
                goToScreen(screen6);
                break;

            case R.id.cardCreate:
                objective = "create";
                summary += "Objective: Write and run some code\n";
                goToScreen(screen6);
                break;

            case R.id.cardAll:
                // "all" follows the same path as "learn", through the style and priority panels.
                objective = "all";
                summary += "Objective: Explore\n";
                goToScreen(screen4);
                break;

            case R.id.cardAHandsOn:
                learnStyle = "hands on";
                summary += "Preferred Learning Style: Hands on exercises\n";
                // All four style cards lead to the priority panel, differing only in the value and
                // summary text.
                goToScreen(screen5);
                break;

            case R.id.cardAVidTutorials:
                learnStyle = "video tutorials";
                summary += "Preferred Learning Style: Video tutorials\n";
                goToScreen(screen5);
                break;

            case R.id.cardATheory:
                learnStyle = "theory";
                summary += "Preferred Learning Style: Theory first\n";
                goToScreen(screen5);
                break;

            case R.id.cardANoPref:
                learnStyle = "no preference";
                summary += "Preferred Learning Style: No strong preference\n";
                goToScreen(screen5);
                break;

            case R.id.cardBBalance:
                priorities = "balanced";
                summary += "Learning Priorities: Balance theory and practice\n";
                // All three priority cards lead to the goal panel.
                goToScreen(screen6);
                break;

            case R.id.cardBConcepts:
                priorities = "concepts";
                summary += "Learning Priorities: Understand concepts deeply\n";
                goToScreen(screen6);
                break;

            case R.id.cardBProjects:
                priorities = "projects";
                summary += "Learning Priorities: Build projects quickly\n";
                goToScreen(screen6);
                break;

            // Each goal card is the last step: it appends its line and saves, which restarts the
            // app.
            case R.id.cardCCareer:
                goal = "career";
                summary += "Main goal: A career in programming\n";

                setUserPreferences();
                break;

            case R.id.cardCNoGoal:
                goal = "no goal";
                summary += "Main goal: Explore without a goal\n";

                setUserPreferences();
                break;

            case R.id.cardCProject:
                goal = "specific project";
                summary += "Main goal: Build a specific project\n";

                setUserPreferences();
                break;

            case R.id.cardCSharpen:
                goal = "sharpen mind";
                summary += "Main goal: A sharper mind\n";

                // Having no break, this case falls into default, which only breaks, so the result
                // matches the other goal cards.
                setUserPreferences();

            default:
                break;

        }
    }

    public void setUserPreferences(){
        // Only objective, summary and experience are stored; learnStyle, priorities and goal
        // survive only as lines inside the summary text.
        sharedPrefEditor.putString("objective", objective);

        sharedPrefEditor.putString("goals_summary", summary);
        sharedPrefEditor.putInt("experience", experience);

        // commit writes synchronously, so the values are on disk before triggerRebirth ends the
        // process; an asynchronous apply could be cut off by the exit.
        sharedPrefEditor.commit();

        triggerRebirth(getApplicationContext());

    }

    /**
     * Hiding all six before showing the target guarantees exactly one panel is visible, whichever
     * one was showing before.
     */
    public void goToScreen(ConstraintLayout screen){
        screen1.setVisibility(View.GONE);
        screen2.setVisibility(View.GONE);
        screen3.setVisibility(View.GONE);
        screen4.setVisibility(View.GONE);
        screen5.setVisibility(View.GONE);
        screen6.setVisibility(View.GONE);

        screen.setVisibility(View.VISIBLE);

    }


    // Restarts the app from its launch activity and kills the current process
    public static void triggerRebirth(Context context) {
        // Looks up this package's own launcher entry; the package must declare a launch activity
        // for getComponent to have an intent to read.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Builds an intent with new-task and clear-task flags so the launch activity starts as the
        // root of a fresh task, with this activity gone.
        Intent mIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());

        // The start request is sent before the VM halts, so the system launches the activity in a
        // new process that reads the freshly committed preferences.
        context.startActivity(mIntent);
        Runtime.getRuntime().exit(0);
    }



}
