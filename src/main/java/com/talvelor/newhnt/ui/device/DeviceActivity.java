/*
 * Shows a searchable list of equipment loaded from a remote device API and lets the user request
 * an item through an order dialog or open its detail screen. loadDevices sends a GET with query
 * parameters on a background OkHttp thread, parses the JSON into DeviceItem objects and hands them
 * to the UI thread. The UI thread then refills the shared devices list that DeviceAdapter renders.
 * Row buttons call back into showOrderDialog or openDeviceDetail. The dialog's send button builds
 * a JSON POST in sendOrder, and the dialog closes only when the server reports success.
 */
package com.talvelor.newhnt.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends AppCompatActivity {

    private static final String TAG = "HNT-Device";
    /**
     * The same endpoint serves both actions: the list uses a GET with an "action" query parameter,
     * and the order uses a POST whose JSON body carries the "action" field.
     */
    private static final String DEVICE_API_URL = "https://devices.example/app/device_api.php";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private EditText searchEditText;
    private Button searchButton;
    private DeviceAdapter adapter;
    /**
     * The adapter holds this same list object, so it is only mutated on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private final List<DeviceItem> devices = new ArrayList<>();
    /**
     * Only the MODERN_TLS and COMPATIBLE_TLS specs are listed and CLEARTEXT is not, so this client
     * refuses plain http URLs and accepts only TLS connections.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .build();
    /** The list or search request in flight; a newer one cancels it so its answer cannot overwrite. */
    private Call listCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Initialize singleton if not already done
        SharedPrefSingleton.getInstance(getApplicationContext());

        recyclerView = findViewById(R.id.deviceRecyclerView);
        progressBar = findViewById(R.id.deviceProgressBar);
        emptyView = findViewById(R.id.deviceEmptyView);
        searchEditText = findViewById(R.id.searchEditText);
        searchButton = findViewById(R.id.searchButton);

        // Method references route each row's order and details buttons back to this activity.
        adapter = new DeviceAdapter(devices, this::showOrderDialog, this::openDeviceDetail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Setup search functionality
        searchButton.setOnClickListener(v -> {
            // The query is trimmed, so a blank or whitespace-only search becomes "" and loads the
            // same unfiltered list as the first load.
            String query = searchEditText.getText() != null ? searchEditText.getText().toString().trim() : "";
            loadDevices(query);
        });

        // A null query adds no "search" parameter, so the first screen shows the unfiltered list.
        loadDevices(null);
    }

    /**
     * Builds the list URL, replaces any pending list request, and later swaps the result into
     * devices on the UI thread. A failure leaves the current devices untouched and shows a message
     * instead.
     */
    private void loadDevices(String searchQuery) {
        showLoading(true);

        HttpUrl baseUrl = HttpUrl.parse(DEVICE_API_URL);
        if (baseUrl == null) {
            showError("Ошибка: неверный URL API оборудования");
            return;
        }

        // Every request asks for at most 50 items and only visible ones. The search and client
        // parameters are added below only when they are non-empty.
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder()
                .addQueryParameter("action", "get_list")
                .addQueryParameter("limit", "50")
                .addQueryParameter("show_only_visible", "1");

        // Add search parameter if provided
        if (!TextUtils.isEmpty(searchQuery)) {
            // HttpUrl encodes the value, so spaces or Cyrillic letters in the query are sent
            // percent-encoded.
            urlBuilder.addQueryParameter("search", searchQuery);
        }

        // Add client identifier if available
        String clientId = SharedPrefSingleton.getInstance().getString("appid", "");
        if (!TextUtils.isEmpty(clientId)) {
            // The stored "appid" is sent as "client" only when one is saved. An empty preference
            // omits the parameter entirely.
            urlBuilder.addQueryParameter("client", clientId);
        }

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Log.d(TAG, "[get_list] request: " + url.toString());

        // Cancelling the previous call means a slow earlier search cannot land after, and
        // overwrite, the results of a newer one.
        if (listCall != null) {
            listCall.cancel();
        }
        listCall = httpClient.newCall(request);
        listCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call reports here as a failure. It is ignored so that no error
                // message covers the newer request's state.
                if (call.isCanceled()) return;
                Log.e(TAG, "[get_list] failure: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    showLoading(false);
                    showError("Ошибка загрузки оборудования");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is copied into a string before logging and
                // parsing. A null body becomes "" and then fails JSON parsing below.
                String body = response.body() != null ? response.body().string() : "";
                int code = response.code();
                // Long bodies are cut for the log: a 1200-character body logs its first 500
                // characters followed by "...", while bodyLength still reports 1200.
                Log.d(TAG, "[get_list] response: code=" + code + ", bodyLength=" + body.length()
                        + ", body=" + (body.length() > 500 ? body.substring(0, 500) + "..." : body));

                // Any non-2xx code, for example 404, shows the code and skips parsing entirely.
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> {
                        showLoading(false);
                        showError("Ошибка сервера: " + code);
                    });
                    return;
                }

                try {
                    JSONObject root = new JSONObject(body);
                    // A missing or non-boolean "success" counts as false and leads to the error
                    // branch.
                    boolean success = root.optBoolean("success", false);
                    if (success) {
                        JSONArray items = root.optJSONArray("data");
                        // The new list is built on the network thread and only handed to the UI
                        // thread when complete, so devices is never seen half-filled.
                        List<DeviceItem> result = new ArrayList<>();
                        if (items != null) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject obj = items.optJSONObject(i);
                                // Array entries that are not JSON objects, such as null or a bare
                                // number, are skipped rather than failing the whole list.
                                if (obj != null) {
                                    result.add(DeviceItem.fromJson(obj));
                                }
                            }
                        }
                        Log.d(TAG, "[get_list] success: itemsCount=" + result.size());
                        runOnUiThread(() -> {
                            showLoading(false);
                            // The replacement happens in place, because the adapter keeps a
                            // reference to this exact list rather than a copy.
                            devices.clear();
                            devices.addAll(result);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        });
                    } else {
                        // When the server gives no "error" text, a generic message is shown
                        // instead.
                        String errorMsg = root.optString("error", "Неизвестная ошибка");
                        Log.w(TAG, "[get_list] api error: " + errorMsg);
                        runOnUiThread(() -> {
                            showLoading(false);
                            showError(errorMsg);
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[get_list] parse error", e);
                    runOnUiThread(() -> {
                        showLoading(false);
                        showError("Ошибка обработки данных");
                    });
                }
            }
        });
    }

    /**
     * While loading, the empty view doubles as a loading label. Turning loading off hands the
     * empty view back to updateEmptyView.
     */
    private void showLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading) {
            emptyView.setText("Загрузка списка оборудования...");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Callers that then call showError rely on this running first, so the error text
            // replaces the "not found" text.
            updateEmptyView();
        }
    }

    /**
     * The empty view is shown with the "not found" text only when devices has no entries, and is
     * hidden otherwise.
     */
    private void updateEmptyView() {
        if (devices.isEmpty()) {
            emptyView.setText("Оборудование не найдено");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the numeric id is passed to the detail screen, so that screen works from the id alone.
     */
    private void openDeviceDetail(DeviceItem item) {
        Log.d(TAG, "Подробнее: переход в карточку товара id=" + item.id + ", name=\"" + item.name + "\"");
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra(DeviceDetailActivity.EXTRA_DEVICE_ID, item.id);
        startActivity(intent);
    }

    /**
     * The message is both kept in the empty view and shown as a short toast. It stays visible
     * until the next showLoading or updateEmptyView call.
     */
    private void showError(String message) {
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the order dialog from the chosen item and the stored contract, then validates input
     * and calls sendOrder when the send button is pressed.
     */
    private void showOrderDialog(DeviceItem deviceItem) {
        // Inflate custom dialog layout
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_order, null, false);

        TextView orderDeviceTitle = dialogView.findViewById(R.id.orderDeviceTitle);
        TextView orderDevicePrice = dialogView.findViewById(R.id.orderDevicePrice);
        EditText quantityEditText = dialogView.findViewById(R.id.orderQuantityEditText);
        EditText commentEditText = dialogView.findViewById(R.id.orderCommentEditText);

        // Set device information
        orderDeviceTitle.setText(deviceItem.name);
        
        // A null, zero or negative price shows the "price on request" text instead of a number.
        if (deviceItem.price != null && deviceItem.price > 0) {
            orderDevicePrice.setText(deviceItem.price + " ₽ за " + deviceItem.unit);
        } else {
            orderDevicePrice.setText("Цена уточняется у менеджера");
        }

        // Get the current contract from SharedPreferences
        String usersLogin = SharedPrefSingleton.getInstance().getString("current_contract", "");

        // Pre-fill comment with the contract if present
        if (!TextUtils.isEmpty(usersLogin)) {
            String defaultComment = "Договор: " + usersLogin;
            commentEditText.setText(defaultComment);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Заявка на оборудование")
                .setView(dialogView)
                .setPositiveButton("Отправить", null)
                .setNegativeButton("Отмена", (d, which) -> d.dismiss())
                .create();

        dialog.setOnShowListener(d -> {
            AlertDialog alertDialog = (AlertDialog) d;
            // Replacing the button's own click listener stops AlertDialog from dismissing
            // automatically. This keeps the dialog open after validation errors or failed sends.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String quantityStr = quantityEditText.getText() != null ? quantityEditText.getText().toString().trim() : "";
                String comment = commentEditText.getText() != null ? commentEditText.getText().toString().trim() : "";

                // An empty quantity field means one item.
                if (TextUtils.isEmpty(quantityStr)) {
                    quantityStr = "1";
                }

                // Если авторизован (есть договор) — телефон/email не обязательны
                String phone = SharedPrefSingleton.getInstance().getString("phonenumber", "");
                String email = SharedPrefSingleton.getInstance().getString("email", "");
                // The order is refused only when there is no contract, no phone and no email at
                // all. Any one of the three is enough to proceed.
                if (TextUtils.isEmpty(usersLogin) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
                    Toast.makeText(this, "В приложении не найдены контактные данные. Выполните вход в аккаунт.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Text that does not parse falls back to 1, for example "abc" or "99999999999",
                // which exceeds the int range.
                int quantity = 1;
                try {
                    quantity = Integer.parseInt(quantityStr);
                } catch (NumberFormatException ignored) {
                }

                sendOrder(deviceItem.id, quantity, usersLogin, phone, email, comment, alertDialog);
            });
        });
        dialog.show();
    }

    /**
     * Sends one order as a JSON POST. The dialog's send button is disabled while the call is
     * pending and is re-enabled on every outcome.
     */
    private void sendOrder(int deviceId, int quantity, String usersLogin, String contactPhone, 
                          String contactEmail, String comment, AlertDialog dialogToDismiss) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("action", "submit_order");
            requestData.put("id_device", deviceId);
            requestData.put("quantity", quantity);
            
            // Empty optional values are left out of the JSON rather than sent as empty strings.
            if (!TextUtils.isEmpty(usersLogin)) {
                requestData.put("users_login", usersLogin);
            }
            if (!TextUtils.isEmpty(contactPhone)) {
                requestData.put("contact_phone", contactPhone);
            }
            if (!TextUtils.isEmpty(contactEmail)) {
                requestData.put("contact_email", contactEmail);
            }
            if (!TextUtils.isEmpty(comment)) {
                requestData.put("comment", comment);
            }

            // Add client identifier
            String clientId = SharedPrefSingleton.getInstance().getString("appid", "");
            if (!TextUtils.isEmpty(clientId)) {
                requestData.put("client", clientId);
            }
        } catch (JSONException e) {
            // If the JSON cannot be built, no request is sent and the button stays enabled.
            Toast.makeText(this, "Ошибка формирования заявки", Toast.LENGTH_SHORT).show();
            return;
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The JSON object is serialized into a UTF-8 application/json body.
        RequestBody body = RequestBody.create(JSON, requestData.toString());

        Request request = new Request.Builder()
                .url(DEVICE_API_URL)
                .post(body)
                .build();

        // The send button is off until the server answers, so a pending order is not sent twice.
        Button sendButton = dialogToDismiss.getButton(AlertDialog.BUTTON_POSITIVE);
        sendButton.setEnabled(false);
        Log.d(TAG, "[submit_order] request: id_device=" + deviceId + ", quantity=" + quantity + ", body=" + requestData.toString());

        // Unlike the list call, this call is not stored or cancelled, so each press that gets past
        // the disabled button sends its own request.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "[submit_order] failure: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    sendButton.setEnabled(true);
                    Toast.makeText(DeviceActivity.this, "Ошибка отправки заявки", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string. A null body becomes "" and is then reported
                // as a parse error.
                String responseBody = response.body() != null ? response.body().string() : "";
                int responseCode = response.code();
                // Long responses are cut for the log: a 450-character body logs 300 characters
                // followed by "...".
                Log.d(TAG, "[submit_order] response: code=" + responseCode + ", body=" 
                        + (responseBody.length() > 300 ? responseBody.substring(0, 300) + "..." : responseBody));

                if (!response.isSuccessful()) {
                    runOnUiThread(() -> {
                        sendButton.setEnabled(true);
                        Toast.makeText(DeviceActivity.this, "Ошибка сервера при отправке заявки", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    boolean success = jsonResponse.optBoolean("success", false);
                    // A server-supplied "message" is shown as is. Without one, the fallback
                    // depends on the "success" flag.
                    final String message = jsonResponse.optString("message", 
                            success ? "Заявка успешно отправлена" : "Ошибка отправки заявки");

                    Log.d(TAG, "[submit_order] success=" + success + ", message=" + message);

                    runOnUiThread(() -> {
                        sendButton.setEnabled(true);
                        Toast.makeText(DeviceActivity.this, message, Toast.LENGTH_LONG).show();
                        // Only a successful order closes the dialog. On failure it stays open with
                        // the user's input, so the order can be sent again.
                        if (success && dialogToDismiss != null) {
                            dialogToDismiss.dismiss();
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "[submit_order] parse error", e);
                    runOnUiThread(() -> {
                        sendButton.setEnabled(true);
                        Toast.makeText(DeviceActivity.this, "Ошибка обработки ответа сервера", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Holds one equipment row as parsed from the list response, with a nullable price that means
     * "no price given".
     */
    private static class DeviceItem {
        final int id;
        final String name;
        final String shortDescription;
        final Integer price;
        final String unit;
        final boolean inStock;

        private DeviceItem(int id, String name, String shortDescription, Integer price, 
                          String unit, boolean inStock) {
            this.id = id;
            this.name = name;
            this.shortDescription = shortDescription;
            this.price = price;
            this.unit = unit;
            this.inStock = inStock;
        }

        /**
         * Reads one list entry, filling defaults for missing fields, so a partial server object
         * still yields a displayable row.
         */
        static DeviceItem fromJson(JSONObject obj) {
            // Fall back to "id_device" when "id" is missing or zero
            int id = obj.optInt("id", 0);
            // Zero means "id missing", so {"id_device": 7} yields id 7, while {"id": 3,
            // "id_device": 7} keeps 3.
            if (id == 0) {
                id = obj.optInt("id_device", 0);
            }
            // Missing name and unit fall back to default display texts. A missing "in_stock"
            // counts as in stock.
            String name = obj.optString("name", "Оборудование");
            String shortDescription = obj.optString("short_description", "");
            String unit = obj.optString("unit", "шт.");
            boolean inStock = obj.optBoolean("in_stock", true);

            Integer price = null;
            // An absent key or JSON null both leave price null. A value that getInt cannot read as
            // a number also leaves it null, through the catch.
            if (!obj.isNull("price")) {
                try {
                    price = obj.getInt("price");
                } catch (JSONException e) {
                    // Price not available
                }
            }

            return new DeviceItem(id, name, shortDescription, price, unit, inStock);
        }
    }

    /**
     * Renders devices as rows. It reads the activity's list directly, so it shows whatever that
     * list holds at the time of the last notify call.
     */
    private static class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        private final List<DeviceItem> items;
        private final OnDeviceClickListener orderListener;
        private final OnDetailsClickListener detailsListener;

        interface OnDeviceClickListener {
            void onOrderClick(DeviceItem item);
        }

        interface OnDetailsClickListener {
            void onDetailsClick(DeviceItem item);
        }

        /**
         * The list is kept by reference and not copied, and the activity relies on that when it
         * refills devices.
         */
        DeviceAdapter(List<DeviceItem> items, OnDeviceClickListener orderListener, OnDetailsClickListener detailsListener) {
            this.items = items;
            this.orderListener = orderListener;
            this.detailsListener = detailsListener;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            DeviceItem item = items.get(position);
            holder.bind(item, orderListener, detailsListener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the row's views once per inflated item, so each bind only sets text, visibility
         * and listeners.
         */
        static class DeviceViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView descriptionView;
            private final TextView priceView;
            private final TextView stockView;
            private final Button orderButton;
            private final Button detailsButton;

            DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.deviceName);
                descriptionView = itemView.findViewById(R.id.deviceDescription);
                priceView = itemView.findViewById(R.id.devicePrice);
                stockView = itemView.findViewById(R.id.deviceStock);
                orderButton = itemView.findViewById(R.id.deviceOrderButton);
                detailsButton = itemView.findViewById(R.id.deviceDetailsButton);
            }

            /**
             * Rows are recycled, so each bind resets every view and re-attaches listeners.
             * Otherwise a reused row would keep the previous item's description visibility or
             * click target.
             */
            void bind(DeviceItem item, OnDeviceClickListener orderListener, OnDetailsClickListener detailsListener) {
                nameView.setText(item.name);

                if (!TextUtils.isEmpty(item.shortDescription)) {
                    descriptionView.setText(item.shortDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }

                // Форматируем цену
                if (item.price != null && item.price > 0) {
                    String priceText = item.price + " ₽ за " + item.unit;
                    priceView.setText(priceText);
                } else {
                    priceView.setText("Цена уточняется");
                }

                // Показываем наличие
                stockView.setText(item.inStock ? "В наличии" : "Под заказ");
                // In-stock rows use the primary color and made-to-order rows use gray. The color
                // is looked up from the row's own resources.
                stockView.setTextColor(itemView.getResources().getColor(
                        item.inStock ? R.color.colorPrimary : R.color.gray_color));

                // Each lambda captures this row's item, so a click always acts on the device bound
                // most recently.
                orderButton.setOnClickListener(v -> orderListener.onOrderClick(item));
                detailsButton.setOnClickListener(v -> detailsListener.onDetailsClick(item));
            }
        }
    }
}
