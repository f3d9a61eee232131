/*
 * Shows one catalogue item on screen and lets the user order it. onCreate reads the item id from
 * the launching intent. loadDeviceItem fetches the item with a GET request, and its background
 * callback parses the reply into a DeviceDetailItem, then moves to the UI thread to bind the text,
 * report a view and load the images. The main image and the horizontal thumbnail strip share the
 * photoUrls list, and tapping a thumbnail reloads the main image. The order button opens a dialog
 * that posts a JSON order, and each load or parse failure shows a toast and closes the screen.
 */
package com.talvelor.newhnt.ui.device;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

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

/**
 * Экран карточки товара: загрузка по id из device_api.php action=get_item,
 * главное фото + горизонтальные миниатюры, заказ, add_view.
 */
public class DeviceDetailActivity extends AppCompatActivity {

    private static final String TAG = "HNT-DeviceDetail";
    /**
     * The same endpoint serves all three actions: get_item and add_view pass the action as a query
     * parameter, while submit_order passes it in a POST JSON body.
     */
    private static final String DEVICE_API_URL = "https://shop.example/app/device_api.php";
    /**
     * Prefix that ensureAbsoluteImageUrl puts in front of relative image paths returned by the
     * API.
     */
    private static final String IMAGE_BASE_URL = "https://shop.example";
    /** Extra-ключ для id товара. */
    public static final String EXTRA_DEVICE_ID = "device_id";

    /** Приводит путь изображения к абсолютному URL для Glide. */
    private static String ensureAbsoluteImageUrl(String url) {
        // A null or empty input comes back unchanged, so fromJson, which trims first, gets an
        // empty string back for a missing image and can drop it.
        if (url == null || url.isEmpty()) return url;
        String s = url.trim();
        if (s.startsWith("http://") || s.startsWith("https://")) return s;
        if (s.startsWith("//")) return "https:" + s;
        // Example: "/img/a.jpg" becomes IMAGE_BASE_URL + "/img/a.jpg". The last branch gives the
        // same result for "img/a.jpg" by adding the missing slash.
        if (s.startsWith("/")) return IMAGE_BASE_URL + s;
        return IMAGE_BASE_URL + "/" + s;
    }

    /**
     * Zero means no item was given. onCreate closes the screen in that case, so every later method
     * can count on a nonzero id.
     */
    private int deviceId;
    /**
     * Stays null until get_item succeeds. The order button, bindDetail, loadImagesIfNeeded and
     * showOrderDialog all check it first.
     */
    private DeviceDetailItem detailItem;
    /**
     * The adapter is given this same list object, so clearing and refilling it here, then calling
     * notifyDataSetChanged, changes what the thumbnail strip shows.
     */
    private final List<String> photoUrls = new ArrayList<>();

    /**
     * One client, allowing modern and compatible TLS connection specs, handles the get_item,
     * add_view and submit_order calls.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
            .build();

    private Toolbar toolbar;
    private ImageView mainImage;
    private ProgressBar imageProgress;
    private View thumbnailsSection;
    private RecyclerView thumbnailsRecycler;
    private ProgressBar progressBar;
    private TextView nameView;
    private TextView stockView;
    private TextView priceView;
    private TextView descriptionView;
    private Button orderButton;

    private ThumbnailsAdapter thumbnailsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        // Called with the application context before the no-argument getInstance() calls made
        // later in this class.
        SharedPrefSingleton.getInstance(getApplicationContext());
        // The id may arrive as an int extra or as a string extra. getIntExtra returns the default
        // 0 when the extra is missing or is a string, so the code then tries the string form.
        deviceId = getIntent().getIntExtra(EXTRA_DEVICE_ID, 0);
        if (deviceId == 0) {
            String idStr = getIntent().getStringExtra(EXTRA_DEVICE_ID);
            if (idStr != null) {
                // A string that does not parse, such as "abc", leaves deviceId at 0, and the check
                // below then closes the screen.
                try { deviceId = Integer.parseInt(idStr.trim()); } catch (NumberFormatException ignored) { }
            }
        }
        // Returning right after finish() skips the view lookups and the network request.
        if (deviceId == 0) {
            Log.w(TAG, "Открытие карточки: device_id=0, выход");
            Toast.makeText(this, "Ошибка: не указан товар", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.d(TAG, "Открытие карточки товара: device_id=" + deviceId);

        toolbar = findViewById(R.id.deviceDetailToolbar);
        mainImage = findViewById(R.id.deviceDetailMainImage);
        imageProgress = findViewById(R.id.deviceDetailImageProgress);
        thumbnailsSection = findViewById(R.id.deviceDetailThumbnailsSection);
        thumbnailsRecycler = findViewById(R.id.deviceDetailThumbnails);
        progressBar = findViewById(R.id.deviceDetailProgress);
        nameView = findViewById(R.id.deviceDetailName);
        stockView = findViewById(R.id.deviceDetailStock);
        priceView = findViewById(R.id.deviceDetailPrice);
        descriptionView = findViewById(R.id.deviceDetailDescription);
        orderButton = findViewById(R.id.deviceDetailOrderButton);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Карточка товара");
        }
        // The navigation arrow closes the screen, just like the system back action.
        toolbar.setNavigationOnClickListener(v -> finish());

        thumbnailsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The click callback loads the tapped thumbnail's URL into the large image.
        thumbnailsAdapter = new ThumbnailsAdapter(photoUrls, url -> loadMainImage(url));
        thumbnailsRecycler.setAdapter(thumbnailsAdapter);

        // Clicks made before get_item succeeds are ignored, because detailItem is still null then.
        orderButton.setOnClickListener(v -> {
            if (detailItem != null) showOrderDialog();
        });

        // Started last, after the views and the adapter are set up, because the callbacks write to
        // them.
        loadDeviceItem();
    }

    private void loadDeviceItem() {
        progressBar.setVisibility(View.VISIBLE);
        // Example query for id 42: action=get_item&id_device=42&show_only_visible=1.
        HttpUrl url = HttpUrl.parse(DEVICE_API_URL).newBuilder()
                .addQueryParameter("action", "get_item")
                .addQueryParameter("id_device", String.valueOf(deviceId))
                .addQueryParameter("show_only_visible", "1")
                .build();
        Log.d(TAG, "[get_item] request: " + url.toString());
        Request request = new Request.Builder().url(url).get().build();
        // OkHttp calls these callbacks on a background thread, so every view change and toast
        // below goes through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "[get_item] failure: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(DeviceDetailActivity.this, "Ошибка загрузки карточки товара", Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is stored here and used for both the log
                // line and the JSON parse.
                String body = response.body() != null ? response.body().string() : "";
                int code = response.code();
                // Bodies longer than 500 characters are cut to the first 500, followed by "...",
                // in the log.
                Log.d(TAG, "[get_item] response: code=" + code + ", bodyLength=" + body.length() + ", body=" + (body.length() > 500 ? body.substring(0, 500) + "..." : body));
                // Any status outside 2xx closes the screen without trying to parse the body.
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(DeviceDetailActivity.this, "Ошибка сервера", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                    return;
                }
                try {
                    JSONObject root = new JSONObject(body);
                    // A missing "success" key counts as false. The server's "error" text is shown
                    // if present, otherwise a default "item not found" message.
                    if (!root.optBoolean("success", false)) {
                        String err = root.optString("error", "Товар не найден");
                        Log.w(TAG, "[get_item] api error: " + err);
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(DeviceDetailActivity.this, err, Toast.LENGTH_SHORT).show();
                            finish();
                        });
                        return;
                    }
                    // The API may return "data" either as an object or as an array. For an array,
                    // only the first element is used, and an empty array leads to the data-is-null
                    // branch.
                    JSONObject data = root.optJSONObject("data");
                    if (data == null) {
                        JSONArray dataArray = root.optJSONArray("data");
                        if (dataArray != null && dataArray.length() > 0) {
                            data = dataArray.optJSONObject(0);
                        }
                    }
                    if (data == null) {
                        Log.w(TAG, "[get_item] data is null");
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(DeviceDetailActivity.this, "Данные товара не получены", Toast.LENGTH_SHORT).show();
                            finish();
                        });
                        return;
                    }
                    // Parsing runs on the background thread. fromJson reads fields with opt
                    // methods and uses defaults, so a response that is only partly filled still
                    // builds an item.
                    detailItem = DeviceDetailItem.fromJson(data);
                    Log.d(TAG, "[get_item] success: name=\"" + detailItem.name + "\", photos=" + detailItem.photos.size());
                    // The order is: hide the spinner, bind the text, report the view, then load
                    // the images. An exception in any of these steps shows a toast and closes the
                    // screen.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            bindDetail();
                            fireAddView();
                            loadImagesIfNeeded();
                        } catch (Exception e) {
                            Log.e(TAG, "Ошибка отображения карточки", e);
                            Toast.makeText(DeviceDetailActivity.this, "Ошибка отображения карточки", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "[get_item] parse error", e);
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(DeviceDetailActivity.this, "Ошибка данных", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            }
        });
    }

    private void loadImagesIfNeeded() {
        // When the item has no photos, the method returns before changing the list, the thumbnail
        // section or the main image.
        if (detailItem == null || detailItem.photos.isEmpty()) return;
        // The list is copied into the shared adapter list rather than replaced, so the adapter
        // keeps pointing at the list it was built with.
        photoUrls.clear();
        photoUrls.addAll(detailItem.photos);
        thumbnailsAdapter.notifyDataSetChanged();
        thumbnailsSection.setVisibility(photoUrls.isEmpty() ? View.GONE : View.VISIBLE);
        // The first image is picked in this order: main photo, then mobile image, then thumbnail,
        // then the first gallery entry.
        String firstUrl = detailItem.mainPhoto != null ? detailItem.mainPhoto
                : (detailItem.mobileImage != null ? detailItem.mobileImage
                : (detailItem.thumbnail != null ? detailItem.thumbnail
                : (photoUrls.isEmpty() ? null : photoUrls.get(0))));
        loadMainImage(firstUrl);
    }

    private void bindDetail() {
        if (detailItem == null) return;
        nameView.setText(detailItem.name);
        // The stock line reads "in stock" with the primary colour, or "on order" with the gray
        // colour, depending on inStock.
        stockView.setText(detailItem.inStock ? "В наличии" : "Под заказ");
        stockView.setTextColor(ContextCompat.getColor(this, detailItem.inStock ? R.color.colorPrimary : R.color.gray_color));
        // A missing or non-positive price shows "price on request". Example: price 1500 with unit
        // "шт." gives "1500 ₽ за шт.".
        if (detailItem.price != null && detailItem.price > 0) {
            priceView.setText(detailItem.price + " ₽ за " + detailItem.unit);
        } else {
            priceView.setText("Цена уточняется у менеджера");
        }
        // The full description is used if present, otherwise the short one. If both are empty, a
        // "no description" text is shown.
        String desc = !TextUtils.isEmpty(detailItem.description) ? detailItem.description : detailItem.shortDescription;
        descriptionView.setText(TextUtils.isEmpty(desc) ? "Нет описания" : desc);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(detailItem.name);
    }

    private void loadMainImage(String url) {
        // An empty or null URL leaves the current image and the spinner untouched.
        if (url == null || url.isEmpty()) return;
        imageProgress.setVisibility(View.VISIBLE);
        // centerCrop fills the view, and the stock gallery icon replaces the image if loading
        // fails.
        Glide.with(this).load(url)
                .apply(new RequestOptions().centerCrop().error(android.R.drawable.ic_menu_gallery))
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on and put the error drawable or the
                        // loaded image into mainImage. The spinner is hidden in both cases.
                        runOnUiThread(() -> imageProgress.setVisibility(View.GONE));
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable r, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        runOnUiThread(() -> imageProgress.setVisibility(View.GONE));
                        return false;
                    }
                })
                .into(mainImage);
    }

    private void fireAddView() {
        // The "appid" preference identifies this client. Without it, no view is reported.
        String clientId = SharedPrefSingleton.getInstance().getString("appid", "");
        if (TextUtils.isEmpty(clientId)) {
            Log.d(TAG, "[add_view] skip: client empty");
            return;
        }
        // Example: action=add_view&client=<appid>&id_device=42.
        HttpUrl url = HttpUrl.parse(DEVICE_API_URL).newBuilder()
                .addQueryParameter("action", "add_view")
                .addQueryParameter("client", clientId)
                .addQueryParameter("id_device", String.valueOf(deviceId))
                .build();
        Log.d(TAG, "[add_view] request: id_device=" + deviceId);
        Request request = new Request.Builder().url(url).get().build();
        // The view report is fire-and-forget: success and failure are only logged and never shown
        // to the user.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "[add_view] failure: " + e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "[add_view] response: code=" + code + (body.isEmpty() ? "" : ", body=" + body));
            }
        });
    }

    private void showOrderDialog() {
        if (detailItem == null) return;
        // Inflated with no parent, because AlertDialog.setView attaches the view itself.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_device_order, null, false);
        TextView titleView = dialogView.findViewById(R.id.orderDeviceTitle);
        TextView priceView = dialogView.findViewById(R.id.orderDevicePrice);
        EditText quantityEditText = dialogView.findViewById(R.id.orderQuantityEditText);
        EditText commentEditText = dialogView.findViewById(R.id.orderCommentEditText);

        titleView.setText(detailItem.name);
        if (detailItem.price != null && detailItem.price > 0)
            priceView.setText(detailItem.price + " ₽ за " + detailItem.unit);
        else
            priceView.setText("Цена уточняется у менеджера");

        // The saved contract is used twice: it is pre-filled into the comment as "Договор: ..."
        // and sent as users_login.
        String savedLogin = SharedPrefSingleton.getInstance().getString("current_contract", "");
        if (!TextUtils.isEmpty(savedLogin))
            commentEditText.setText("Договор: " + savedLogin);

        // The positive button is created with a null listener and gets its real handler in the
        // show listener below. That way a validation failure keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Заявка на оборудование")
                .setView(dialogView)
                .setPositiveButton("Отправить", null)
                .setNegativeButton("Отмена", (d, which) -> d.dismiss())
                .create();
        dialog.setOnShowListener(d -> {
            // getButton is called inside onShow because the dialog's buttons exist only once it is
            // shown.
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                String quantityStr = quantityEditText.getText() != null
                        ? quantityEditText.getText().toString().trim() : "";
                String comment = commentEditText.getText() != null
                        ? commentEditText.getText().toString().trim() : "";
                // An empty quantity field is treated as 1.
                if (TextUtils.isEmpty(quantityStr))
                    quantityStr = "1";
                String phone = SharedPrefSingleton.getInstance().getString("phonenumber", "");
                String email = SharedPrefSingleton.getInstance().getString("email", "");
                // The order is blocked unless at least one of contract, phone or email is stored,
                // so the server always gets some way to reach the customer.
                if (TextUtils.isEmpty(savedLogin) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
                    Toast.makeText(this,
                            "В приложении не найдены контактные данные. Выполните вход в аккаунт.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: "3" becomes 3, and "abc" keeps the default 1. Any value that
                // Integer.parseInt accepts is sent unchanged.
                int quantity = 1;
                try {
                    quantity = Integer.parseInt(quantityStr);
                } catch (NumberFormatException ignored) { }
                // The dialog is passed along so that sendOrder can close it only after the server
                // confirms the order.
                sendOrder(deviceId, quantity, savedLogin, phone, email, comment, dialog);
            });
        });
        dialog.show();
    }

    private void sendOrder(int idDevice, int quantity, String savedLogin, String phone, String email, String comment, AlertDialog dialogToDismiss) {
        // The contract, phone, email, comment and client fields are added only when non-empty, so
        // the server never gets empty strings for them.
        JSONObject json = new JSONObject();
        try {
            json.put("action", "submit_order");
            json.put("id_device", idDevice);
            json.put("quantity", quantity);
            if (!TextUtils.isEmpty(savedLogin)) json.put("users_login", savedLogin);
            if (!TextUtils.isEmpty(phone)) json.put("contact_phone", phone);
            if (!TextUtils.isEmpty(email)) json.put("contact_email", email);
            if (!TextUtils.isEmpty(comment)) json.put("comment", comment);
            String clientId = SharedPrefSingleton.getInstance().getString("appid", "");
            if (!TextUtils.isEmpty(clientId)) json.put("client", clientId);
        } catch (JSONException e) {
            Toast.makeText(this, "Ошибка формирования заявки", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses OkHttp 3's create(MediaType, String) argument order to send the order as UTF-8
        // JSON.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                json.toString());
        // POST to the same endpoint. Here the action travels inside the JSON body, not in the URL.
        Request request = new Request.Builder().url(DEVICE_API_URL).post(body).build();
        Log.d(TAG, "[submit_order] request: id_device=" + idDevice + ", quantity=" + quantity + ", body=" + json.toString());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "[submit_order] failure: " + e.getMessage(), e);
                runOnUiThread(() -> Toast.makeText(DeviceDetailActivity.this, "Ошибка отправки заявки", Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body() != null ? response.body().string() : "";
                int code = response.code();
                // Only the first 300 characters of the response are logged.
                Log.d(TAG, "[submit_order] response: code=" + code + ", body=" + (bodyStr.length() > 300 ? bodyStr.substring(0, 300) + "..." : bodyStr));
                try {
                    JSONObject root = new JSONObject(bodyStr);
                    boolean success = root.optBoolean("success", false);
                    // The server's "message" is shown if present. Otherwise the text is "order
                    // sent" or "error", depending on the success flag.
                    String message = root.optString("message", success ? "Заявка отправлена" : "Ошибка");
                    Log.d(TAG, "[submit_order] success=" + success + ", message=" + message);
                    runOnUiThread(() -> {
                        Toast.makeText(DeviceDetailActivity.this, message, Toast.LENGTH_LONG).show();
                        // When the order fails, the dialog stays open with the user's input, so
                        // they can try again.
                        if (success && dialogToDismiss != null)
                            dialogToDismiss.dismiss();
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "[submit_order] parse error", e);
                    runOnUiThread(() -> Toast.makeText(DeviceDetailActivity.this, "Ошибка ответа сервера", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Read-only snapshot of one item, built by fromJson. The image fields hold absolute URLs or
     * empty strings.
     */
    private static class DeviceDetailItem {
        final int id;
        final String name;
        final String description;
        final String shortDescription;
        /**
         * A null price means the price is unknown or could not be read. The UI then shows the
         * "price on request" text.
         */
        final Integer price;
        final String unit;
        final boolean inStock;
        /**
         * Holds only non-empty absolute URLs, in the order the API listed them.
         */
        final List<String> photos;
        final String mainPhoto;
        final String mobileImage;
        final String thumbnail;

        DeviceDetailItem(int id, String name, String description, String shortDescription, Integer price, String unit,
                         boolean inStock, List<String> photos, String mainPhoto, String mobileImage, String thumbnail) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.shortDescription = shortDescription;
            this.price = price;
            this.unit = unit;
            this.inStock = inStock;
            this.photos = photos;
            this.mainPhoto = mainPhoto;
            this.mobileImage = mobileImage;
            this.thumbnail = thumbnail;
        }

        static DeviceDetailItem fromJson(JSONObject json) {
            int id = json.optInt("id", 0);
            // Falls back to the "id_device" key when "id" is missing or zero.
            if (id == 0) id = json.optInt("id_device", 0);
            String name = json.optString("name", "");
            String description = json.optString("description", "");
            String shortDescription = json.optString("short_description", "");
            // If missing, the unit defaults to "шт." and the stock flag defaults to true.
            String unit = json.optString("unit", "шт.");
            boolean inStock = json.optBoolean("in_stock", true);
            Integer price = null;
            // An explicit JSON null and a missing key both leave the price null. A value that
            // getInt cannot read as a number is also left null.
            if (!json.isNull("price")) {
                try { price = json.getInt("price"); } catch (JSONException ignored) { }
            }
            List<String> photos = new ArrayList<>();
            JSONArray arr = json.optJSONArray("photos");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Each entry is trimmed and made absolute. Blank entries become "" and are
                    // skipped.
                    String url = ensureAbsoluteImageUrl(arr.optString(i, "").trim());
                    if (!url.isEmpty()) photos.add(url);
                }
            }
            // When there is no usable "photos" array, the gallery is built from the three
            // single-image fields, with duplicates skipped. Example: main_photo "/a.jpg" and
            // thumbnail "/a.jpg" give one entry.
            if (photos.isEmpty()) {
                String main = ensureAbsoluteImageUrl(json.optString("main_photo", "").trim());
                if (!main.isEmpty()) photos.add(main);
                String mobile = ensureAbsoluteImageUrl(json.optString("mobile_image", "").trim());
                if (!mobile.isEmpty() && !photos.contains(mobile)) photos.add(mobile);
                String thumb = ensureAbsoluteImageUrl(json.optString("thumbnail", "").trim());
                if (!thumb.isEmpty() && !photos.contains(thumb)) photos.add(thumb);
            }
            // If main_photo is empty, mainPhoto falls back to the first gallery URL. So whenever
            // photos is non-empty, mainPhoto is non-empty too.
            String mainPhoto = ensureAbsoluteImageUrl(json.optString("main_photo", "").trim());
            if (mainPhoto.isEmpty() && !photos.isEmpty()) mainPhoto = photos.get(0);
            String mobileImage = ensureAbsoluteImageUrl(json.optString("mobile_image", "").trim());
            String thumbnail = ensureAbsoluteImageUrl(json.optString("thumbnail", "").trim());
            return new DeviceDetailItem(id, name, description, shortDescription, price, unit, inStock,
                    photos, mainPhoto, mobileImage, thumbnail);
        }
    }

    /**
     * Horizontal list of thumbnails. It renders whatever the shared photoUrls list holds at the
     * time of each bind.
     */
    private static class ThumbnailsAdapter extends RecyclerView.Adapter<ThumbnailsAdapter.Holder> {
        interface OnThumbClick { void onThumbClick(String url); }

        /**
         * The same list object as the activity's photoUrls, not a copy.
         */
        private final List<String> urls;
        private final OnThumbClick listener;

        ThumbnailsAdapter(List<String> urls, OnThumbClick listener) {
            this.urls = urls;
            this.listener = listener;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_device_thumbnail, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            String url = urls.get(position);
            // Each thumbnail is center-cropped by Glide, and the gallery icon is shown if loading
            // fails.
            Glide.with(holder.image.getContext()).load(url)
                    .apply(new RequestOptions().centerCrop().error(android.R.drawable.ic_menu_gallery))
                    .into(holder.image);
            // The listener is set again on each bind, so a recycled holder always reports the URL
            // of its current position.
            holder.itemView.setOnClickListener(v -> listener.onThumbClick(url));
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.thumbnailImage);
            }
        }
    }

}
