package com.jalvora.id_270760132013458521.modules.mQuiz;

import android.app.Activity;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.host.AppDriver;
import com.jalvora.id_270760132013458521.modules.ModuleScreens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MQuizTest {

    private static final String APP = "270760132013458521";
    private static final String QUIZ = "270760100000000013";

    /**
     * The API path: info text and start button, the questions in the order of their index, and
     * the result: two of three right is 66 percent (truncated, so not 67), which the level 34..66
     * holds, listed with each question's verdict and feedback.
     */
    @Test
    public void apiPathRunsTheQuizAndRanksTheScore() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        MQuiz quiz = open(d, a);
        assertTrue(d.texts().containsAll(Arrays.asList(
                "How well do you know Jalvora? Three questions, one right answer each.", "Start the quiz")));

        assertTrue(d.tap("Start the quiz"));
        settle(d);
        assertEquals(Arrays.asList("1/3", "When did Jalvora open?"), popupTexts(quiz).subList(0, 2));
        assertTrue(popupTexts(quiz).containsAll(Arrays.asList("In 1998", "In 2008")));
        // The app goes to the background: its state is saved, the activity stays, the quiz stays open.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, new Bundle());
        d.idle(300);
        assertTrue(quiz.popupWindowQuiz.isShowing());
        answer(d, quiz, "In 1998");
        assertEquals(Arrays.asList("2/3", "Which dish sells best?"), popupTexts(quiz).subList(0, 2));
        answer(d, quiz, "Fish soup");
        assertEquals(Arrays.asList("3/3", "Where is the first shop?"), popupTexts(quiz).subList(0, 2));
        answer(d, quiz, "In the old town");

        List<String> result = popupTexts(quiz);
        assertTrue(result.toString(), result.containsAll(Arrays.asList("2 of 3 answers correct", "Well done",
                "You know us quite well.", "1. When did Jalvora open?", "Correct: In 1998", "Yes, in spring 1998.")));
        quiz.resultContainer.scrollToPosition(2);
        settle(d);
        result = popupTexts(quiz);
        assertTrue(result.toString(), result.containsAll(Arrays.asList(
                "2. Which dish sells best?", "Wrong: Fish soup", "No, fish soup comes second.")));
    }

    /**
     * The Parse path (new style: settings_, question_ and result_ classes of the mod_type with
     * mod_id): all three right is 100 percent, the top level.
     */
    @Test
    public void parsePathRunsTheQuizFromTheRows() throws Exception {
        AppDriver.variant("{\"parse\":true,\"newstyle\":true}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        MQuiz quiz = open(d, a);
        assertTrue(d.texts().contains("Start the quiz"));
        assertTrue(d.tap("Start the quiz"));
        settle(d);
        answer(d, quiz, "In 1998");
        answer(d, quiz, "Apple pie");
        answer(d, quiz, "In the old town");
        assertTrue(popupTexts(quiz).containsAll(Arrays.asList("3 of 3 answers correct", "Jalvora expert")));
    }

    /**
     * A stored quiz without questions (newer than the server's, so it stays) says so at start.
     */
    @Test
    public void noQuestionsSaysSo() throws Exception {
        AppDriver.variant("{\"parse\":false}");
        AppDriver d = new AppDriver();
        Activity a = d.start(null, 30000);
        JSONObject stored = ModuleHandler.getModule(a, QUIZ, APP).getModuleData();
        stored.put("updated_at", "2027-01-01T10:00:00.000+0000");
        stored.getJSONObject("classes").put("questions", new JSONArray());
        ModuleHandler.saveModule(a, APP, QUIZ, stored);
        open(d, a);
        assertTrue(d.tap("Start the quiz"));
        d.idle(300);
        assertTrue(d.texts().contains(a.getString(R.string.mquiz_no_questions)));
    }

    private static MQuiz open(AppDriver d, Activity a) {
        ModuleScreens.open(d, "Quiz");
        return (MQuiz) a.getFragmentManager().findFragmentByTag(QUIZ);
    }

    /** Runs the looper with its clock moving, so that the popup's animations end. */
    private static void settle(AppDriver d) {
        for (int i = 0; i < 10; i++) {
            d.idle(100);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps the answer card that shows the text. */
    private static void answer(AppDriver d, MQuiz quiz, String text) {
        ModuleScreens.tap(d, quiz.popupWindowQuiz.getContentView(), text);
        settle(d);
    }

    private static List<String> popupTexts(MQuiz quiz) {
        return ModuleScreens.texts(quiz.popupWindowQuiz.getContentView());
    }
}
