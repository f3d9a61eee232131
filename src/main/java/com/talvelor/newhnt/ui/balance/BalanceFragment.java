/*
 * Shows the account balance for the selected contract. HTML fragments stored in
 * SharedPrefSingleton under "hntb" plus an index and "hntp" plus an index are wrapped in a styled
 * page and rendered in a WebView, and a spinner picks the index. The button and pull-to-refresh
 * both run RefreshBD, whose callback redraws the page, the home-screen widget and the contract
 * labels on the UI thread. A second WebView loads a promo page from stored settings and falls back
 * to its cache when offline. The RefreshBD made in onCreateView is shut down in onDestroyView.
 */
package com.talvelor.newhnt.ui.balance;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvelor.newhnt.HNTAppWidget;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.data.RefreshBD;
import com.talvelor.newhnt.utils.ExternalURLView;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BalanceFragment extends Fragment {

    private static final String TAG = "АВ - BalanceFrag";
    private BalanceViewModel balanceViewModel;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private TextView textBalanceDogName, textBalanceDog;
    private WebView viewBalance;
    /**
     * Spinner position as a string. It is the key suffix for the stored balance and payments HTML,
     * and it is reused after every refresh so the chosen month stays on screen. "0" is the current
     * month.
     */
    private String archive = "0";
    /**
     * Created in each onCreateView and shut down in onDestroyView, so its lifetime follows the
     * fragment's view rather than the fragment.
     */
    private RefreshBD refreshBD;

    /**
     * Indexed by Calendar.MONTH, which is zero-based, so index 0 is January.
     */
    private static final String[] MONTH_NAMES = {
        "январь", "февраль", "март", "апрель", "май", "июнь",
        "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        
        balanceViewModel = new ViewModelProvider(this).get(BalanceViewModel.class);
        View root = inflater.inflate(R.layout.fragment_balance, container, false);
        
        refreshBD = new RefreshBD(requireContext());
        
        // initViews must run first: it assigns viewBalance and the contract TextViews that the
        // later setup calls and updateCurrentContractDisplay use.
        initViews(root);
        setupBalanceWebView();
        setupSpinner(root);
        setupSwipeRefresh(root);
        setupPromoWebViews(root);
        updateCurrentContractDisplay();
        
        return root;
    }
    
    private void initViews(View root) {
        final TextView textView = root.findViewById(R.id.text_balance);
        // Observed with the view lifecycle owner, so the observer goes away with the view and is
        // not added twice when the view is recreated.
        balanceViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                textView.setText(s);
            }
        });
        
        textBalanceDogName = root.findViewById(R.id.text_balance_dog_name);
        textBalanceDog = root.findViewById(R.id.text_balance_dog);
        
        Button btnRefresh = root.findViewById(R.id.btnRefresh);
        // The indicator is switched on by hand here because only the pull gesture shows it on its
        // own; either RefreshBD callback hides it again. mySwipeRefreshLayout is assigned in
        // setupSwipeRefresh, which runs in onCreateView before any click can arrive.
        btnRefresh.setOnClickListener(v -> {
            mySwipeRefreshLayout.setRefreshing(true);
            refreshData();
        });
        
        viewBalance = root.findViewById(R.id.webViewBalance);
    }
    
    /**
     * Reads the contract from preferences on every call, so a change made elsewhere shows up in
     * onResume and after a refresh. A missing or empty number clears the name and shows a
     * placeholder. Otherwise the stored name (or a blank) is shown with "Договор " plus the
     * number.
     */
    private void updateCurrentContractDisplay() {
        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
        String contractName = SharedPrefSingleton.getInstance().getString("current_contract_name", "");
        
        if (currentContract == null || currentContract.isEmpty()) {
            if (textBalanceDogName != null) {
                textBalanceDogName.setText("");
            }
            if (textBalanceDog != null) {
                textBalanceDog.setText("Договор не выбран");
            }
        } else {
            if (textBalanceDogName != null) {
                textBalanceDogName.setText(contractName != null && !contractName.isEmpty() ? contractName : "");
            }
            if (textBalanceDog != null) {
                textBalanceDog.setText("Договор " + currentContract);
            }
        }
    }
    
    private void setupBalanceWebView() {
        viewBalance.setVisibility(View.VISIBLE);
        loadBalanceData("0");
    }
    
    private void loadBalanceData(String archiveIndex) {
        try {
            // Each read has a default: a missing update time or balance shows placeholder text,
            // and missing payments add nothing to the page.
            String updateTime = SharedPrefSingleton.getInstance().getString("hntbdupd", "данные не загружены.");
            // The key suffix is the spinner index, so index 2 reads "hntb2" and "hntp2".
            String balanceHtml = SharedPrefSingleton.getInstance().getString("hntb" + archiveIndex, "Для получения данных о текущем и архивном балансе Вам необходимо подключиться к Home Net Telecom - HNT и авторизоваться в приложении.");
            String paymentsHtml = SharedPrefSingleton.getInstance().getString("hntp" + archiveIndex, "");
            
            // Inline stylesheet in the head, so it applies to the header table and to both stored
            // fragments.
            String style = "<style>@charset \"utf-8\";\nhtml, body, div, span, applet, object, iframe, h1, h2, h3, h4, h5, h6, p, blockquote, pre, a, abbr, acronym, address, big, cite, code, del, dfn, em, img, ins, kbd, q, s, samp, small, strike, strong, sub, sup, tt, var, b, u, i, center, dl, dt, dd, ol, ul, li, fieldset, form, label, legend, table, caption, tbody, tfoot, thead, tr, th, td, article, aside, canvas, details, embed, figure, figcaption, footer, header, hgroup, menu, nav, output, ruby, section, summary, time, mark, audio, video, hr {\n\tmargin: 0;\n\tpadding: 0;\n\tborder: 0;\n\tfont: bold 9pt Arial, Helvetica, sans-serif;\n\tvertical-align: baseline;\n}\n\ntable {\n\tborder-collapse: collapse;\n\tborder-spacing: 0;\n}\n\ntable { width: 100%; }\ntable, tr, td, th { border: 2px solid #ddd; text-align: center; }\ntd, th { padding: 0 2px; }\ntfoot, thead, th { background: #ddd; }\n\ntable.hr { border-bottom: 1px solid #0F84D0; }\n.hr { border-bottom: 1px solid #0F84D0; }\n\n.red { color: red; }\n.green { color: #00CC00; }\n.yellow { color: #FF9900; }</style>";
            // The update-time header row comes first, then the balance HTML, then the payments
            // HTML, joined as plain strings.
            String text = "<html><head>" + style + "</head><body><table><tr><th colspan=\"2\">Данные обновлены: " + updateTime + "</th></tr></table>" + balanceHtml + paymentsHtml + "</body></html>";
            
            // A null base URL gives the page no origin, so relative links in the stored HTML do
            // not resolve against any server.
            viewBalance.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
        } catch (Exception e) {
            // Any exception while reading preferences or loading the page is replaced by the fixed
            // error page.
            Log.d(TAG, "Error loading balance data: " + e.getMessage());
            showErrorMessage();
        }
    }
    
    /**
     * Called from loadBalanceData and onRefreshError. Its own failures are only logged, so it
     * never throws to either caller.
     */
    private void showErrorMessage() {
        try {
            String errorText = "<html><body><p>Ошибка загрузки данных. Попробуйте обновить.</p></body></html>";
            viewBalance.loadDataWithBaseURL(null, errorText, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Log.d(TAG, "Error showing error message");
        }
    }
    
    private void setupSpinner(View root) {
        Spinner spinner = root.findViewById(R.id.spinner);
        
        List<String> spinnerValues = generateSpinnerValues();
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireActivity(), android.R.layout.simple_spinner_item, spinnerValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps to key suffix i: 0 is the current month and 6 is the oldest of
                // the seven entries from generateSpinnerValues.
                archive = String.valueOf(i);
                loadBalanceData(archive);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });
    }
    
    /**
     * Builds seven labels, newest first. Adding 12 before the modulo keeps the month in 0..11, and
     * the year drops by one once the count passes January. For example, in February (MONTH=1) with
     * i=3: (1-3+12)%12 = 10, which gives ноябрь of the previous year.
     */
    private List<String> generateSpinnerValues() {
        List<String> values = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        
        for (int i = 0; i < 7; i++) {
            int month = (currentMonth - i + 12) % 12;
            int year = currentYear - (currentMonth - i < 0 ? 1 : 0);
            String monthYear = MONTH_NAMES[month] + " " + year;
            values.add(monthYear);
        }
        
        return values;
    }
    
    private void setupSwipeRefresh(View root) {
        mySwipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        // The pull gesture shows the indicator by itself, so unlike the button this path does not
        // call setRefreshing(true).
        mySwipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d(TAG, "onRefresh called from SwipeRefreshLayout");
            refreshData();
        });
        
        mySwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }
    
    private void refreshData() {
        // The callback is installed before each refreshBD.refreshData call, so it is in place
        // before any report comes back.
        refreshBD.setCallback(new RefreshBD.RefreshCallback() {
            @Override
            public void onRefreshStarted() {
                Log.d(TAG, "Обновление данных начато");
            }
            
            @Override
            public void onRefreshCompleted(String result) {
                Log.d(TAG, "Обновление данных завершено: " + result);
                
                // Проверяем, что фрагмент все еще присоединен к Activity
                if (isAdded() && getActivity() != null) {
                    // The checks run again inside the posted runnable because the fragment can
                    // detach between posting and running. Without them, requireContext in
                    // updateAppWidget could throw.
                    getActivity().runOnUiThread(() -> {
                        // Дополнительная проверка перед обновлением UI
                        if (isAdded() && getActivity() != null) {
                            if (mySwipeRefreshLayout != null) {
                                mySwipeRefreshLayout.setRefreshing(false);
                            }
                            
                            // Обновляем данные в WebView
                            loadBalanceData(archive);
                            // The widget and the contract labels read the same preferences that
                            // the refresh wrote, so they are updated along with the page.
                            updateAppWidget();
                            updateCurrentContractDisplay();
                            
                            // Показываем соответствующее сообщение
                            if ("login_fault".equals(result)) {
                                // Only "login_fault" and "error" get their own messages. Any other
                                // result, including null, is reported as success.
                                showToast("Ошибка авторизации. Проверьте логин и пароль.");
                            } else if ("error".equals(result)) {
                                showToast("Ошибка обновления данных");
                            } else {
                                showToast("Данные успешно обновлены");
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "Фрагмент не прикреплен к Activity, пропускаем обновление UI");
                }
            }
            
            @Override
            public void onRefreshError(String error) {
                Log.d(TAG, "Ошибка обновления данных: " + error);
                
                // Проверяем, что фрагмент все еще присоединен к Activity
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Дополнительная проверка перед обновлением UI
                        if (isAdded() && getActivity() != null) {
                            if (mySwipeRefreshLayout != null) {
                                mySwipeRefreshLayout.setRefreshing(false);
                            }
                            // Replaces the balance page with the error page; stored data comes
                            // back on the next spinner change or successful refresh.
                            showErrorMessage();
                            showToast("Ошибка обновления данных: " + error);
                        }
                    });
                } else {
                    Log.d(TAG, "Фрагмент не прикреплен к Activity, пропускаем обновление UI");
                }
            }
        });
        
        // Both callbacks post their UI work through runOnUiThread, so they work whichever thread
        // RefreshBD reports from.
        refreshBD.refreshData();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Обновляем отображение текущего договора при возврате к фрагменту
        updateCurrentContractDisplay();
    }
    
    /**
     * Only the first placed widget instance is updated, and nothing happens if none is placed.
     * Failures are logged and do not reach the fragment.
     */
    private void updateAppWidget() {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(requireContext());
            ComponentName thisWidget = new ComponentName(requireContext(), HNTAppWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            
            if (appWidgetIds.length > 0) {
                HNTAppWidget.updateAppWidget(requireContext(), appWidgetManager, appWidgetIds[0]);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error updating widget");
        }
    }
    
    private void setupPromoWebViews(View root) {
        WebView webPromo = root.findViewById(R.id.webViewBalancePromo);
        setupWebView(webPromo);
        
        String urlBalancePage = SharedPrefSingleton.getInstance().getString("urlBalancePage", "");
        String appid = SharedPrefSingleton.getInstance().getString("appid", "");
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");
        // Built by string concatenation. Missing preferences leave empty parts; for example, an
        // empty urlBalancePage yields just "?appid=...&dogovor=...".
        String urlWebPromo = urlBalancePage + "?appid=" + appid + "&dogovor=" + dogovor;
        
        Log.d(TAG, "Загрузка страницы : " + urlWebPromo);
        loadPromoWebViews(webPromo, urlWebPromo);
    }
    
    private void setupWebView(WebView webView) {
        webView.setWebViewClient(new ExternalURLView());
        
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on for the promo page. LOAD_DEFAULT follows HTTP cache
        // headers while online.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
    
    /**
     * Online: loads the page and records in preferences that the promo page was loaded once.
     * Offline: if it was ever loaded, switches to LOAD_CACHE_ELSE_NETWORK to show the cached copy;
     * otherwise hides the WebView, since there is nothing to show.
     */
    private void loadPromoWebViews(WebView webPromo, String url) {
        if (isNetworkConnected()) {
            webPromo.loadUrl(url);
            SharedPrefSingleton.getInstance().put("webPromoLoadWebBalance", true);
        } else {
            boolean webPromoLoadWebBalance = SharedPrefSingleton.getInstance().getBoolean("webPromoLoadWebBalance", false);
            if (webPromoLoadWebBalance) {
                webPromo.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webPromo.loadUrl(url);
            } else {
                webPromo.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Any exception, such as requireActivity throwing when the fragment is detached, counts as
     * offline.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (Exception e) {
            Log.d(TAG, "Error checking network connection");
            return false;
        }
    }
    
    /**
     * Drops the message when the fragment is detached, so late refresh callbacks cannot fail on a
     * null context.
     */
    private void showToast(String message) {
        if (getContext() != null && isAdded()) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onDestroyView() {
        // Stops RefreshBD together with the view; the next onCreateView makes a new one. Callbacks
        // that still arrive are filtered by the isAdded checks.
        super.onDestroyView();
        if (refreshBD != null) {
            refreshBD.shutdown();
        }
    }
}
