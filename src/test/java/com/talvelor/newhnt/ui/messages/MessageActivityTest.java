/*
 * Runs the chat screen against the back end over the network: reaching it from the home screen's
 * button and from a new-message notification, the unread count it clears, sending text, own and
 * operator rows with file links, attachments answered by a test document provider, and the offline
 * view. Rows are read back through the list adapter's own views, so assertions see the text as
 * drawn. Waits poll the clock in fixed steps until the back end's answer shows; Picked supplies
 * the picked files' types, sizes and bytes.
 */
package com.talvelor.newhnt.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvelor.newhnt.AppHost;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.NotificationUtils;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    private final SharedPrefSingleton prefs = SharedPrefSingleton.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void homeMessagesButtonOpensTheChatAndASentMessageComesBackFromTheBackEnd() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        prefs.put("newMsg", "9");
        AppHost.launch();
        // 5 s of clock lets Main start and begin its refresh.
        Activity main = AppHost.run(5000);
        // the start's refresh checks the unread count in the background; the chat then marks them read
        for (int i = 0; i < 50 && prefs.getString("newMsg", "").equals("9"); i++) AppHost.run(200);
        main.findViewById(R.id.btnMessages).performClick();
        Activity chat = AppHost.run(1000);
        assertTrue(chat instanceof MessageActivity);
        ListView list = chat.findViewById(R.id.messages_list);
        assertTrue(rows(list).contains("Поддержка: Ваш платёж зачислен. Спасибо, что вы с нами!"));
        // Opening the chat marks everything read: the count becomes 0, and lastReadMes, in
        // yyyy-MM-dd HH:mm:ss, must lie within 120,000 ms of now.
        assertEquals("0", prefs.getString("newMsg", ""));
        long read = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(prefs.getString("lastReadMes", "")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - read) < 120_000);

        EditText input = chat.findViewById(R.id.editTextMessage);
        int count = list.getAdapter().getCount();
        // A message of spaces only is refused with a toast and adds no row.
        input.setText("  ");
        chat.findViewById(R.id.buttonSendMessage).performClick();
        assertEquals("Вы не ввели текст сообщения!", ShadowToast.getTextOfLatestToast());
        assertEquals(count, list.getAdapter().getCount());

        // System.nanoTime makes the text unique, so a message left on the back end by an earlier
        // run cannot satisfy the wait below.
        String text = "Проверка связи " + System.nanoTime();
        input.setText(text);
        chat.findViewById(R.id.buttonSendMessage).performClick();
        // Sending clears the input and appends the row at once, dated только что until the back
        // end's copy arrives.
        assertEquals("", input.getText().toString());
        assertEquals("Вы: " + text, rows(list).get(count));
        assertEquals("только что", lastMessage(list).getDate());
        // The 5 s poll replaces the list with the back end's, where the message has its stored date.
        for (int i = 0; i < 30 && !(text.equals(lastMessage(list).getText()) && !"только что".equals(lastMessage(list).getDate())); i++) {
            AppHost.run(500);
        }
        Message back = lastMessage(list);
        assertEquals(text, back.getText());
        assertTrue(back.isMine());
        // The stored date must have the full date-time form; the date itself is the failure
        // message.
        assertTrue(back.getDate(), back.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void selectRowsTellOwnFromOperatorMessagesAndLinkTheFile() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // The rows come from the account's existing conversation on the back end, in order.
        ListView list = openFromNotification().findViewById(R.id.messages_list);
        List<String> rows = rows(list);
        assertEquals("Поддержка: Здравствуйте, Иван Иванович! 20-го числа с 02:00 до 05:00 на вашей линии пройдут плановые работы.", rows.get(0));
        assertEquals("Вы: Спасибо. Интернет пропадёт полностью?", rows.get(1));
        String file = "Отправляем памятку по настройке роутера.\nФайл: Памятка по настройке роутера.txt (0 КБ)";
        assertEquals("Поддержка: " + file, rows.get(3));
        // The file line carries a link: the URLSpan found at the offset of Файл: holds the file's
        // address.
        assertEquals("https://files.example/chat/pamyatka-router.txt", link(list, 3, file.indexOf("Файл: ")));
    }

    @Test
    public void attachedFileIsCheckedForTypeAndSizeThenUploaded() throws Exception {
        // A device of its own (appid Andr05550005505), so its chat holds only this upload.
        AppHost.signedIn("10245", "lesnaya42", "(555) 000-55-05", "ivanov@mail.example");
        // The test provider answers the picker's metadata queries; only note.txt also gets content
        // bytes.
        Robolectric.setupContentProvider(Picked.class, Picked.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://" + Picked.AUTHORITY + "/note.txt"), () -> new ByteArrayInputStream(Picked.NOTE.getBytes(StandardCharsets.UTF_8)));
        Activity chat = openFromNotification();
        ListView list = chat.findViewById(R.id.messages_list);

        // setup.exe is refused by its type alone, since its reported size is small.
        pick(chat, "setup.exe");
        assertEquals("Тип файла не поддерживается. Разрешены изображения, PDF, DOC/DOCX, TXT, ZIP, RAR", ShadowToast.getTextOfLatestToast());
        // scan.pdf reports 1,500,001 bytes, just over the limit in the message.
        pick(chat, "scan.pdf");
        assertEquals("Файл слишком большой. Максимальный размер 1.5 МБ", ShadowToast.getTextOfLatestToast());
        // Neither refusal sends anything, so the new chat stays empty.
        AppHost.run(1000);
        assertEquals(0, list.getAdapter().getCount());

        // note.txt is 2,440 bytes, shown as 2 КБ; the test polls up to 20 times at 500 ms until
        // its row appears.
        pick(chat, "note.txt");
        assertEquals("Загрузка файла…", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++) AppHost.run(500);
        assertEquals("Файл отправлен", ShadowToast.getTextOfLatestToast());
        String text = "Отправлен файл: note.txt\nФайл: note.txt (2 КБ)";
        assertEquals(List.of("Вы: " + text), rows(list));
        String url = link(list, 0, text.indexOf("Файл: "));
        // The link points to the uploaded file, whose number part varies.
        assertTrue(url, url.matches("https://files\\.example/uploads/\\d+\\.txt"));
        // Fetching that link must return the same text with a text/plain type.
        try (Response stored = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(stored.header("Content-Type").startsWith("text/plain"));
            assertEquals(Picked.NOTE, stored.body().string());
        }
    }

    @Test
    public void offlineShowsTheCallViewInsteadOfTheInput() throws Exception {
        AppHost.signedIn("10245", "lesnaya42", "(555) 123-45-67", "ivanov@mail.example");
        // No network, set after sign-in, so the chat opens straight into its offline state.
        AppHost.useNetwork("NONE");
        Activity chat = openFromNotification();
        TextView offline = chat.findViewById(R.id.textViewIntConnMessage);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertTrue(offline.getText().toString().startsWith("На Вашем устройстве отсутствует доступ в Интернет"));
        // The input group is made invisible, not gone, while the call button and its text show.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.messageGroup).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.buttonCallHNTMessage).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.textViewCallHNTMessage).getVisibility());
    }

    /** Opens the chat the way a tap on the new-messages notification does. */
    private Activity openFromNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The notification is posted with the count 1; its content intent is taken from the first
        // posted notification and started as if tapped.
        NotificationUtils.showMessageNotification(app, "1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        AppHost.start(tap);
        // 1.5 s lets the chat load its list.
        return AppHost.run(1500);
    }

    /** Taps the attach button and answers the document picker with the test provider's file. */
    private static void pick(Activity chat, String name) {
        chat.findViewById(R.id.buttonAttachFile).performClick();
        // The attach tap must start an ACTION_OPEN_DOCUMENT request, whose result is answered with
        // the provider URI for the given name.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Picked.AUTHORITY + "/" + name)));
    }

    /** Each row as drawn: the name line ("Вы" or "Поддержка"), then the body. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row anew, so every position is drawn
            // separately.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.message_body)).getText());
        }
        return rows;
    }

    private static String link(ListView list, int position, int at) {
        CharSequence body = ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.message_body)).getText();
        // The span covering the given offset; exactly one is required.
        URLSpan[] spans = ((Spanned) body).getSpans(at, at, URLSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getURL();
    }

    /**
     * Used after a send, when the list holds at least one row.
     */
    private static Message lastMessage(ListView list) {
        return (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    /** The document picker's side: three files with their names, types and sizes (the note's bytes are registered above). */
    public static class Picked extends ContentProvider {
        static final String AUTHORITY = "com.talvelor.newhnt.test.picked";
        /**
         * Forty copies of one line, 2,440 bytes in UTF-8, the size the query returns and the
         * upload shows as 2 КБ.
         */
        static final String NOTE = "Показания роутера: всё в порядке.\n".repeat(40);

        @Override public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) {
            // The MIME type the chat checks, chosen by the URI's last path segment.
            switch (uri.getLastPathSegment()) {
                case "setup.exe": return "application/x-msdownload";
                case "scan.pdf": return "application/pdf";
                default: return "text/plain";
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the display name and size the chat reads before uploading.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String name = uri.getLastPathSegment();
            cursor.addRow(new Object[]{name, name.equals("scan.pdf") ? 1_500_001L : NOTE.getBytes(StandardCharsets.UTF_8).length});
            return cursor;
        }

        /**
         * Picking only reads, so writes return null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
