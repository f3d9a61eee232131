/*
 * Shows a chat screen that loads, sends and attaches files to messages through a chat endpoint
 * whose URL, along with the user's id, is read from SharedPrefSingleton. onCreate builds the
 * views, registers the file-picker launcher and checks connectivity. It then either shows a
 * call-us fallback or performs the first load. loadAllMessages fetches the history, parses it on
 * the OkHttp thread and applies it to the adapter on the UI thread, trying to keep the user's
 * scroll position. While the activity is resumed, a main-thread Runnable repeats that load every
 * five seconds. Text goes out as a GET request and is added to the list immediately; files go out
 * as a multipart POST followed by a reload.
 */
package com.talvelor.newhnt.ui.messages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.ConnectManager;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {

    /**
     * Log tag passed to every Log call in this class.
     */
    private String TAG = "АВ - MessageActivity";

    /**
     * One client is shared by the load, send and upload requests, so they all use the same
     * connection pool and dispatcher threads.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    /**
     * Shared mutable field: it is overwritten with "select" or "insert" right before each request
     * URL is built, so it only holds the value of the most recent call.
     */
    public String action = "";
    /**
     * Filled by loadAllMessages and read later inside its response callback to decide which rows
     * came from this user.
     */
    public String appid = "";
    /**
     * Sent, URL-encoded, as the client parameter of every text message.
     */
    public String receiver = "Администрация";
    public String content = "";

    private ListView messagesView;
    private MessageAdapter messageAdapter;
    ProgressBar loadingProgressBarMessages;

    // Выбор файла и лимиты
    private ActivityResultLauncher<Intent> pickFileLauncher;
    /**
     * An upload is refused only when the provider reports a size above this value. A size of
     * exactly 1,500,000 passes, and an unknown size (-1) is not checked.
     */
    private static final long MAX_FILE_SIZE_BYTES = 1500000; // 1.5 MB

    // Автообновление каждые 5 секунд
    private static final long MESSAGES_REFRESH_INTERVAL_MS = 5000;
    /**
     * Bound to the main looper, so refreshRunnable and the loadAllMessages call inside it run on
     * the UI thread.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself on every run, even when it skips loading, so polling continues until
     * onPause removes it. It reloads only when the user is near the end of the list, so scrolling
     * back through history is not interrupted.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Не трогаем, если пользователь не у конца списка, иначе сдвигаем вниз
            if (isListAtBottom()) {
                loadAllMessages(false, true);
            }
            refreshHandler.postDelayed(this, MESSAGES_REFRESH_INTERVAL_MS);
        }
    };
    /**
     * Compared by exact string equality against the MIME type reported by the content resolver, so
     * any type not listed here is refused, including the fallback application/octet-stream.
     */
    private static final Set<String> ALLOWED_MIME_TYPES = new HashSet<>(Arrays.asList(
            "image/jpeg", "image/png", "image/gif", "image/webp",
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "text/plain",
            "application/zip",
            "application/x-rar-compressed"
    ));

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        loadingProgressBarMessages = findViewById(R.id.loadingMessages);


        // Инициализация ListView
        messageAdapter = new MessageAdapter(this);
        // The list is looked up by resource name at runtime, so the layout must contain a view
        // with the id messages_list. Otherwise findViewById returns null and setAdapter below
        // throws.
        int listId = getResources().getIdentifier("messages_list", "id", getPackageName());
        messagesView = findViewById(listId);
        messagesView.setAdapter(messageAdapter);
        // Makes the list follow new rows to the bottom when the adapter changes. loadAllMessages
        // still restores the position explicitly afterwards.
        messagesView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // Кнопка вложения
        ImageButton attachBtn = findViewById(R.id.buttonAttachFile);
        attachBtn.setOnClickListener(v -> openFilePicker());

        // Инициализация лаунчера выбора файла
        pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data == null || data.getData() == null) return;
                Uri uri = data.getData();
                // Запрашиваем постоянные права на URI
                try {
                    // Keeps only the read/write grant bits the picker returned. If none are set,
                    // it asks for read only. takePersistableUriPermission throws when the grant
                    // cannot be persisted, and that is swallowed so the upload still runs on the
                    // temporary grant.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (takeFlags == 0) takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } catch (Exception ignored) {}
                uploadAndSendFile(uri);
            }
        });


        // Проверка наличия подключения к Интернету
        ConnectManager internetchecker = new ConnectManager(getBaseContext());
        String intconn = null;
        try {
            // get() blocks the calling main thread until the connectivity check returns. If it is
            // interrupted or fails, intconn stays null and the code falls through to the normal
            // loading branch.
            intconn = internetchecker.execute().get();
        } catch (InterruptedException err) {
            System.out.println("Interrupted exception:");
            err.printStackTrace();
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
        } catch (ExecutionException err) {
            System.out.println("Exeuction exception:");
            err.printStackTrace();
        }
        TextView textViewIntConnMessage = findViewById(R.id.textViewIntConnMessage);
        Button buttonCallHNTMessage = findViewById(R.id.buttonCallHNTMessage);
        TextView textViewCallHNTMessage = findViewById(R.id.textViewCallHNTMessage);

        // The call starts only when CALL_PHONE is already granted. Otherwise the click does
        // nothing, because no permission request is made here.
        buttonCallHNTMessage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("IntentReset")
            @Override
            public void onClick(View view) {
                Intent call_intent = new Intent(Intent.ACTION_CALL);
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    call_intent.setData(Uri.parse("tel:+70000000000"));
                    try {
                        startActivity(call_intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                "Ошибка! Активность не найдена!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        LinearLayout messageGroup = findViewById(R.id.messageGroup);
        // The literal comes first so a null result from the failed check cannot throw.
        if ("NOINTERNET".equals(intconn)) {
            textViewIntConnMessage.setText("На Вашем устройстве отсутствует доступ в Интернет и некоторые возможности приложения ограничены.\nПодключите устройство к сети Интернет.");
            textViewIntConnMessage.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the message area's space in the layout while hiding
            // it.
            messageGroup.setVisibility(View.INVISIBLE);
            textViewCallHNTMessage.setVisibility(View.VISIBLE);
            buttonCallHNTMessage.setVisibility(View.VISIBLE);
        } else {
            // First load: shows the spinner and replaces the adapter contents.
            loadAllMessages(true, true);
        }

        // Records the open time in local time as the last-read mark and resets the new-message
        // counter to "0", so opening the screen counts as reading everything.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dataLastMes = dataformat.format(new Date());
        SharedPrefSingleton.getInstance().put("lastReadMes", dataLastMes);
        SharedPrefSingleton.getInstance().put("newMsg", "0");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Запускаем периодическое автообновление
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        // Останавливаем автообновление при уходе в фон
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    public void sendMessage(View v) {
        String sMessage = ((TextInputEditText) findViewById(R.id.editTextMessage)).getText().toString();
        // Text made only of whitespace is refused, but non-empty text is sent untrimmed, exactly
        // as typed.
        if (sMessage == null || sMessage.trim().isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    "Вы не ввели текст сообщения!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ((TextInputEditText) findViewById(R.id.editTextMessage)).setText("");

        // The field is cleared before sending, so the typed text survives only in sMessage.
        sendTextMessage(sMessage, true);
    }

    /**
     * Builds a GET request in which author is not URL-encoded while client and text are. The
     * request is fire-and-forget: a failure is only logged, and the response is closed unread.
     * When addToAdapter is true, the message is appended locally right away with a fixed time
     * label, whatever the server answers.
     */
    private void sendTextMessage(String sMessage, boolean addToAdapter) {
        this.action = "insert";
        String myappid = SharedPrefSingleton.getInstance().getString("appid", "");

        String urlChatM = SharedPrefSingleton.getInstance().getString("urlChatM", "");
        if (urlChatM == null || urlChatM.isEmpty()) {
            Toast.makeText(getApplicationContext(),
                    "Ошибка: URL чата не настроен",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        Request req;
        try {
            req = new Request.Builder()
                    .url(urlChatM
                            + "?action=" + this.action
                            + "&author=" + myappid
                            + "&client=" + URLEncoder.encode(this.receiver, "UTF-8")
                            + "&text=" + URLEncoder.encode(sMessage, "UTF-8"))
                    .build();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch cannot occur in
            // practice.
            throw new RuntimeException(e);
        }
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Ошибка отправки сообщения", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing releases the connection even though the body is never read.
                response.close();
            }
        });

        if (addToAdapter) {
            runOnUiThread(() -> {
                String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
                // Uses the same boolean flag that loadAllMessages gives rows whose client differs
                // from appid. The current_contract preference is passed when it is non-empty and
                // null otherwise.
                messageAdapter.add(new Message(sMessage, "только что", true, null, null, currentContract.isEmpty() ? null : currentContract));
                scrollMessagesViewToBottom();
            });
        }
    }

    /**
     * showLoading controls the spinner. replace chooses between swapping the whole adapter list
     * and appending to it. Parsing happens on an OkHttp worker thread, and only the final adapter
     * update is posted to the UI thread.
     */
    public void loadAllMessages(boolean showLoading, boolean replace) {

        Message[] message = new Message[1];

        this.action = "select";
        // Cached in a field because the response callback compares each row's client against it.
        this.appid = SharedPrefSingleton.getInstance().getString("appid", "");

        String urlChatM = SharedPrefSingleton.getInstance().getString("urlChatM", "");
        // Without a configured URL no request is made. The spinner is hidden so it cannot stay
        // visible after a showLoading call.
        if (urlChatM == null || urlChatM.isEmpty()) {
            Log.e(TAG, "urlChatM пустой или не установлен");
            loadingProgressBarMessages.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(),
                    "Ошибка: URL чата не настроен",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, urlChatM
                + "?action=" + this.action
                + "&author=" + this.appid);

        // appid goes into the URL unencoded, as in sendTextMessage.
        Request req = new Request.Builder()
                .url(urlChatM
                        + "?action=" + this.action
                        + "&author=" + this.appid)
                .build();

        // Background refreshes pass false so polling does not flash the spinner.
        if (showLoading) {
            runOnUiThread(() -> loadingProgressBarMessages.setVisibility(View.VISIBLE));
        }
        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> loadingProgressBarMessages.setVisibility(View.GONE));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is URL-decoded before JSON parsing, so the server must send it
                // encoded. A body that is not (a bare "%") fails to decode and takes the catch below.
                String jsondata = Objects.requireNonNull(response.body()).string();
                Log.d(TAG, "jsondata - " + jsondata);
                // Built on the worker thread and read only inside the runOnUiThread block below,
                // after it is fully populated.
                List<Message> messageList = new ArrayList<>();
                try {
                    jsondata = URLDecoder.decode(jsondata, "UTF-8");
                    // разбираем json ответ сервера
                    JSONObject parser = new JSONObject(jsondata);
                    // When data is JSON null, no rows are collected, so a replace update leaves
                    // the adapter empty.
                    if (parser.isNull("data")) {
                        message[0] = null;
                    } else {
                        JSONArray data_arr = parser.getJSONArray("data");
                        // Walks the array from last to first. The loop at the UI step reverses the
                        // list again, so the adapter ends up in server order: [A,B,C] becomes
                        // [C,B,A], then [A,B,C].
                        for (int i = data_arr.length() - 1; i >= 0; i--) {
                            try {
                                JSONObject jsmessage = data_arr.getJSONObject(i);
                                String baseText = jsmessage.optString("text", "");
                                // A JSON null, the literal string "null" in any case, or a blank
                                // value all count as no attachment.
                                String fileUrl = jsmessage.isNull("file_url") ? null : jsmessage.optString("file_url", null);
                                String fullFileUrl = null;
                                String fileName = null;
                                long fileSize = 0;
                                
                                if (fileUrl != null && !"null".equalsIgnoreCase(fileUrl.trim()) && !fileUrl.trim().isEmpty()) {
                                    // The server returns a path, which is prefixed with a fixed
                                    // base address to form the full file URL.
                                    fullFileUrl = "https://files.example" + fileUrl;
                                    fileName = jsmessage.optString("file_name", "файл");
                                    fileSize = jsmessage.isNull("file_size") ? 0 : jsmessage.optLong("file_size", 0);
                                }

                                String text = baseText;
                                if (fullFileUrl != null) {
                                    String name = fileName != null ? fileName : "файл";
                                    // Integer division rounds down: 1536 bytes shows as 1 and 900
                                    // bytes shows as 0. The size part is omitted only when the
                                    // size is 0 or missing.
                                    String sizeInfo = fileSize > 0 ? " (" + (fileSize / 1024) + " КБ)" : "";
                                    String linkLine = "Файл: " + name + sizeInfo;
                                    // Empty text, or text equal to the exact placeholder, is
                                    // replaced by the file line. Any other text keeps the file
                                    // line on a new line below it.
                                    if (baseText == null || baseText.trim().isEmpty() || "Отправлен файл".equals(baseText)) {
                                        text = linkLine;
                                    } else {
                                        text = baseText + "\n" + linkLine;
                                    }
                                }
                                
                                // getString throws when client is missing, which skips the row
                                // through the inner catch. The two opposite checks put each row
                                // into exactly one branch: rows from other clients carry a sender,
                                // and the user's own rows carry flag false.
                                if (!jsmessage.getString("client").equals(appid)) {
                                    String sender = jsmessage.getString("client");
                                    messageList.add(new Message(text, jsmessage.getString("data"), true, fullFileUrl, fileName, sender));
                                }
                                if (jsmessage.getString("client").equals(appid)) {
                                    messageList.add(new Message(text, jsmessage.getString("data"), false, fullFileUrl, fileName));
                                }
                            } catch (JSONException err) {
                                Log.d(TAG, "JSONObject error: " + err.getMessage());
                                runOnUiThread(() -> loadingProgressBarMessages.setVisibility(View.GONE));
                            }
                        }

                    }
                } catch (Exception err) {
                    Log.d(TAG, "Request sendButton: " + err.getMessage());
                    runOnUiThread(() -> loadingProgressBarMessages.setVisibility(View.GONE));
                }
                runOnUiThread(new Runnable() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void run() {
                        try {
                            // Сохраняем позицию прокрутки до обновления
                            int savedFirstVisible = 0;
                            int savedTopOffset = 0;
                            // The offset is saved only for replace updates that have rows on
                            // screen. Otherwise position 0 with offset 0 is used.
                            if (replace && messagesView != null && messagesView.getChildCount() > 0) {
                                savedFirstVisible = messagesView.getFirstVisiblePosition();
                                View firstChild = messagesView.getChildAt(0);
                                savedTopOffset = (firstChild == null) ? 0 : firstChild.getTop();
                            }

                            // Measured before the adapter changes, so it reflects where the user
                            // was in the old list.
                            boolean shouldStickToBottom = isListAtBottom();

                            List<Message> ordered = new ArrayList<>();
                            for (int i = 0; i < messageList.size(); i++) {
                                ordered.add(messageList.get(messageList.size() - (i + 1)));
                            }

                            if (replace) {
                                messageAdapter.setMessages(ordered);
                            } else {
                                for (Message m : ordered) {
                                    messageAdapter.add(m);
                                }
                            }

                            // Восстанавливаем позицию или прокручиваем вниз
                            if (replace && messagesView != null) {
                                int finalSavedFirstVisible = savedFirstVisible;
                                int finalSavedTopOffset = savedTopOffset;
                                // Posted so the scroll is applied after the list has laid out the
                                // new data. Example of the clamp: saved position 40 with 30 new
                                // rows gives 29, and an empty adapter gives 0.
                                messagesView.post(() -> {
                                    if (shouldStickToBottom) {
                                        scrollMessagesViewToBottom();
                                    } else {
                                        int pos = Math.min(finalSavedFirstVisible, Math.max(0, messageAdapter.getCount() - 1));
                                        messagesView.setSelectionFromTop(pos, finalSavedTopOffset);
                                    }
                                });
                            } else {
                                if (shouldStickToBottom) {
                                    scrollMessagesViewToBottom();
                                }
                            }
                            loadingProgressBarMessages.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadingProgressBarMessages.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Treats the list as at the bottom when the views are not built yet, when it holds at most one
     * row, or when the last visible row is within one of the end. With 10 rows, lastIndex is 9:
     * lastVisible 8 returns true and 7 returns false.
     */
    private boolean isListAtBottom() {
        if (messageAdapter == null || messagesView == null) return true;
        int lastVisible = messagesView.getLastVisiblePosition();
        int lastIndex = messageAdapter.getCount() - 1;
        return lastIndex <= 0 || lastVisible >= lastIndex - 1;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        pickFileLauncher.launch(intent);
    }

    /**
     * Checks run in order: URL, then size, then MIME type. The first failure shows a toast and
     * stops. For example, 2,000,000 bytes is refused for size before its type is looked at. A
     * successful upload triggers a silent reload so the new attachment row appears from the
     * server.
     */
    private void uploadAndSendFile(@NonNull Uri fileUri) {
        String urlChatM = SharedPrefSingleton.getInstance().getString("urlChatM", "");
        String myappid = SharedPrefSingleton.getInstance().getString("appid", "");
        if (urlChatM == null || urlChatM.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Ошибка: URL чата не настроен", Toast.LENGTH_SHORT).show();
            return;
        }

        String displayName = getDisplayName(fileUri);
        String mimeType = getContentResolver().getType(fileUri);
        // The fallback type is not in ALLOWED_MIME_TYPES, so a file with an unknown type is always
        // refused below.
        if (mimeType == null) mimeType = "application/octet-stream";
        long sizeBytes = getFileSize(fileUri);
        if (sizeBytes > 0 && sizeBytes > MAX_FILE_SIZE_BYTES) {
            Toast.makeText(getApplicationContext(), "Файл слишком большой. Максимальный размер 1.5 МБ", Toast.LENGTH_LONG).show();
            return;
        }
        if (!ALLOWED_MIME_TYPES.contains(mimeType)) {
            Toast.makeText(getApplicationContext(), "Тип файла не поддерживается. Разрешены изображения, PDF, DOC/DOCX, TXT, ZIP, RAR", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getApplicationContext(), "Загрузка файла…", Toast.LENGTH_SHORT).show();

        String finalMimeType = mimeType;
        // Тело запроса читает файл из URI при отправке
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(finalMimeType);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (InputStream in = getContentResolver().openInputStream(fileUri)) {
                    // A provider that returns no stream causes an IOException during the write,
                    // which reaches onFailure below.
                    if (in == null) throw new IOException("Не удалось открыть файл");
                    sink.writeAll(Okio.source(in));
                }
            }
        };

        // The server receives the action, author id, a caption built from the display name and the
        // file part under the same display name.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload_file")
                .addFormDataPart("author", myappid)
                .addFormDataPart("text", "Отправлен файл: " + displayName)
                .addFormDataPart("file", displayName, fileBody)
                .build();

        Request req = new Request.Builder()
                .url(urlChatM)
                .post(body)
                .build();

        httpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Ошибка загрузки файла", e);
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Ошибка загрузки файла", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = "";
                // The body is read fully before close, since reading it after close would fail.
                if (response.body() != null) resp = response.body().string();
                response.close();
                boolean success = false;
                String error = null;
                try {
                    // A body that is not JSON leaves success false, so the user sees the generic
                    // error toast.
                    JSONObject root = new JSONObject(resp);
                    success = root.optBoolean("success", false);
                    if (!success) {
                        // optString with a null fallback returns null when error is missing, which
                        // selects the default message below.
                        error = root.optString("error", null);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Ошибка разбора ответа upload_file: " + ex.getMessage());
                }
                if (!success) {
                    String finalError = error;
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), finalError != null ? finalError : "Ошибка при отправке файла", Toast.LENGTH_LONG).show());
                } else {
                    runOnUiThread(() -> {
                        // The reload runs on the UI thread without a spinner and replaces the
                        // list.
                        Toast.makeText(getApplicationContext(), "Файл отправлен", Toast.LENGTH_SHORT).show();
                        // Подгружаем историю
                        loadAllMessages(false, true);
                    });
                }
            }
        });
    }

    /**
     * Returns the provider's DISPLAY_NAME from the first row. A null cursor, an empty result, a
     * missing column or any exception all fall back to "file".
     */
    private String getDisplayName(@NonNull Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) {}
        return "file";
    }

    /**
     * Returns SIZE from the first row, or -1 when the provider gives no cursor or no column, or
     * throws. Callers must treat -1 as an unknown size.
     */
    private long getFileSize(@NonNull Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (idx >= 0) return cursor.getLong(idx);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    private String extractFirstUrl(String text) {
        if (text == null) return null;
        Matcher m = Pattern.compile("(https?://\\S+)").matcher(text);
        if (m.find()) return m.group(1);
        return null;
    }

    private void scrollMessagesViewToBottom() {
        // Posted so the selection uses the adapter count after any pending layout.
        messagesView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                messagesView.setSelection(messageAdapter.getCount() - 1);
            }
        });
    }

}
