/*
 * Tests the online support chat. It checks the greeting the app sends with the contract number and
 * the operator's reply, the toast for empty text, and a sent message that later shows up in the
 * polled history with the sender's name. It also checks that closing the chat at once leaves no
 * uncaught exception on any thread. Rows are read with MessageActivityTest.rows, so the expected
 * strings follow the form that helper returns.
 */
package com.talvelor.newhnt.ui.jivochat;

import static com.talvelor.newhnt.ui.messages.MessageActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JivoActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // The stored person name is what the history shows in parentheses after "Вы:".
        SharedPrefSingleton.getInstance(RuntimeEnvironment.getApplication()).put("person", "Иванов Иван Иванович");
    }

    @Test
    public void onlineChatGreetsSendsAndShowsTheOperatorsReplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity jivo = AppHost.start(new Intent(app, JivoActivity.class));
        ListView list = jivo.findViewById(R.id.jivomessages_view);
        // Up to 20 runs of 300 ms, about 6 s, for the greeting and the reply to arrive.
        for (int i = 0; i < 20 && list.getAdapter().getCount() < 2; i++) AppHost.run(300);
        assertEquals(List.of("Вы: Здравствуйте, мой номер договора: 10245", "Поддержка: Здравствуйте! Чем я могу Вам помочь?"), rows(list));
        assertEquals(View.VISIBLE, jivo.findViewById(R.id.jivoMessageGroup).getVisibility());

        EditText input = jivo.findViewById(R.id.editTextMessage);
        // Sending with an empty box only raises a toast.
        jivo.findViewById(R.id.buttonSend).performClick();
        assertEquals("Вы не ввели текст сообщения!", ShadowToast.getTextOfLatestToast());
        // nanoTime makes the text unique, so the history search below cannot match a message from
        // another run.
        String text = "Когда закончатся работы? " + System.nanoTime();
        input.setText(text);
        jivo.findViewById(R.id.buttonSend).performClick();
        // The sent line appears at once as the third row, before any poll.
        assertEquals("Вы: " + text, rows(list).get(2));

        // Polling (7 s after the send, then every 5 s) replaces the rows with the back end's history.
        String stored = "Вы: (Иванов Иван Иванович):\n" + text;
        // Up to 80 runs of one second each while the polls bring in the history.
        for (int i = 0; i < 80 && !rows(list).contains(stored); i++) AppHost.run(1000);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.contains(stored));
        assertTrue(rows.contains("Вы: (Иванов Иван Иванович):\nЗдравствуйте, мой номер договора: 10245"));
        // In the history, the operator's two replies sit at rows 0 and 1.
        assertEquals("Поддержка: (Оператор Мария):\nЗдравствуйте, Иван Иванович! Меня зовут Мария, чем могу помочь?", rows.get(0));
        assertEquals("Поддержка: (Оператор Мария):\nЕсли вопрос о плановых работах, они завершатся к 05:00.", rows.get(1));
    }

    @Test
    public void closingTheChatBeforeTheStatusAnswersCrashesNothing() throws Exception {
        // A copy-on-write list, since the handler may be called from another thread.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler to collect crashes from every thread; the finally block
        // puts the old handler back for other tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // closed at once: the status answers after onDestroy has cancelled the timer
            Robolectric.buildActivity(JivoActivity.class).create().destroy();
            // Three seconds gives the status request time to answer after destroy.
            AppHost.run(3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }
}
