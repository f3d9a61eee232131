/*
 * Home screen of the app: it shows the balance, payments, bonuses and tariff/traffic figures
 * stored under SharedPrefSingleton keys, lets the user switch between saved contracts, and loads a
 * promo web page. On each onResume, swipe-to-refresh or contract switch it creates a new
 * RefreshBD. When that refresh reports completion, it re-reads the stored values on the UI thread
 * and refills the cards, the message/alert badges and the home-screen widget. Switching contracts
 * writes current_contract, current_contract_name and password, then blanks the cached account keys
 * before starting the same refresh. Card and button clicks move to other bottom-navigation
 * destinations or start separate activities.
 */
package com.talvelor.newhnt.ui.home;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvelor.newhnt.HNTAppWidget;
import com.talvelor.newhnt.R;
import com.talvelor.newhnt.data.RefreshBD;
import com.talvelor.newhnt.ui.allert.AllertActivity;
import com.talvelor.newhnt.ui.device.DeviceActivity;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.utils.ExternalURLView;
import com.talvelor.newhnt.utils.SharedPrefSingleton;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * View references are looked up once in onCreateView and kept in fields; every figure shown is
 * re-read from SharedPrefSingleton keys each time rather than held here.
 */
public class HomeFragment extends Fragment {
    /**
     * These cards are null-checked before listeners are attached, so a layout lacking one of them
     * still inflates and works.
     */
    private CardView cardPayments, cardBonuses, cardTariff;
    /**
     * Typed as a plain View because only a click listener is attached to it.
     */
    private View cardDeviceRouter;

    private HomeViewModel homeViewModel;
    private TextView balanceText, tariffAndTraff;
    private Button buttonGoPay;
    /**
     * textHomeDog shows "Договор <number>" or a prompt to choose a contract, and textHomeDogName
     * shows the saved display name.
     */
    private TextView textPlatezhi, uslugiText, textHomeDog, textHomeDogName;
    private SwipeRefreshLayout mySwipeRefreshLayout;

    //Верхнее меню
    private Button btnMessages, btnAlerts;
    /**
     * A red circle is visible for any positive count; the number inside it is shown only for
     * counts 1 to 9.
     */
    private FrameLayout redCircleMessage, redCircleAlert;
    private TextView countTextViewMessage, countTextViewAlert;

    /**
     * Log tag shared by every Log call in this fragment.
     */
    private String TAG = "АВ - HomeFragment";

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so it lives as long as the fragment, not the
        // activity.
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // Инициализация TextView для договоров
        textHomeDog = root.findViewById(R.id.text_home_dog);
        textHomeDogName = root.findViewById(R.id.text_home_dog_name);

        // Установка обработчика клика на TextView
        textHomeDog.setOnClickListener(v -> showContractSelectionDialog());

        // textHomeDog must already be assigned here, because initViews calls
        // updateContractDisplay, which calls setText on it without a null check.
        initViews(root);
        // The promo URL is built from current_contract as it is at view creation; the
        // contract-switch path does not reload the page.
        setupWebViews(root);
        // Runs last; it calls updateMenuBadges, which needs the counter views it has just looked
        // up, so the stored counts show before any refresh finishes.
        setupMenuButtons(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card figures are filled only when this refresh reports completion, so until then the
        // cards show whatever the layout holds.
        refreshData();
        updateContractDisplay(); // Обновление отображения договора
    }

    /**
     * Обновляет отображение текущего договора
     */
    private void updateContractDisplay() {
        // An empty current_contract means no contract is chosen, which selects the "Выберите
        // договор" branch below.
        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");
        String currentContractName = SharedPrefSingleton.getInstance().getString("current_contract_name", "");

        if (!currentContract.isEmpty()) {
            // Если есть текущий договор, показываем его
            if (textHomeDogName != null && !currentContractName.isEmpty()) {
                textHomeDogName.setText(currentContractName);
            }
            textHomeDog.setText("Договор " + currentContract);
        } else {
            // Если нет текущего договора
            if (textHomeDogName != null) {
                textHomeDogName.setText("");
            }
            textHomeDog.setText("Выберите договор");
        }
    }

    /**
     * Показывает диалог выбора договора
     */
    private void showContractSelectionDialog() {
        // The list is rebuilt on every open, so the check mark always follows the contract that is
        // current at that moment.
        List<ContractInfo> contracts = getSavedContractsWithNames();
        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");

        if (contracts.isEmpty()) {
            // Если нет сохраненных договоров
            new AlertDialog.Builder(requireContext())
                    .setTitle("Договоры")
                    .setMessage("Нет сохраненных договоров")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Создаем массивы для отображения
        String[] contractArray = new String[contracts.size()];
        // It stays -1 when the current contract is not among the saved ones, for example when it
        // is empty; the dialog then opens with no item checked.
        int selectedIndex = -1;

        for (int i = 0; i < contracts.size(); i++) {
            ContractInfo contract = contracts.get(i);
            // The label may include the number and a " ✓" mark; the raw number for matching is
            // kept separately in ContractInfo.number.
            contractArray[i] = contract.name; // Используем только наименование

            // Если это текущий договор - выделяем его
            if (contract.number.equals(currentContract)) {
                selectedIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Выберите договор");

        builder.setSingleChoiceItems(contractArray, selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list that built contractArray, so it maps
                        // straight back even when entries with blank numbers were skipped while
                        // building the list.
                        ContractInfo selectedContract = contracts.get(which);

                        // Обновляем отображение сразу
                        updateSelectedContract(selectedContract);

                        // Закрываем диалог
                        dialog.dismiss();
                    }
                });

        // Cancel only closes the dialog; no preference is written.
        builder.setNegativeButton("Отмена", null);
        builder.show();
    }

    /**
     * Обновляет выбранный договор и отображение
     */
    private void updateSelectedContract(ContractInfo selectedContract) {
        // Без пароля договор не переключается: показанный и сохранённый договор остаются прежними
        String password = findPasswordForContract(selectedContract.number);
        // null means no saved entry has this number, and empty means an entry matched but its
        // password is blank. In both cases the method returns before any preference is written.
        if (password == null || password.isEmpty()) {
            Toast.makeText(requireContext(), "Ошибка: пароль не найден", Toast.LENGTH_SHORT).show();
            return;
        }

        // Сохраняем выбранный договор
        SharedPrefSingleton.getInstance().put("current_contract", selectedContract.number);

        // Сохраняем только наименование (без номера, если он совпадает)
        // Убираем номер из строки, если он там есть
        String displayName = selectedContract.name.replace(" - " + selectedContract.number, "");
        // Worked example for number 12345 and label "Home - 12345 ✓": the previous replace gives
        // "Home ✓" and this one gives "Home", which is stored as the name.
        displayName = displayName.replace(" ✓", ""); // Убираем отметку если была

        // A contract without its own name has the label "12345" or "12345 ✓", which strips down to
        // the number itself, so an empty name is stored instead.
        if (!displayName.equals(selectedContract.number)) {
            SharedPrefSingleton.getInstance().put("current_contract_name", displayName);
        } else {
            // Если имя совпадает с номером, не сохраняем его отдельно
            SharedPrefSingleton.getInstance().put("current_contract_name", "");
        }

        // 1. Обновляем отображение в интерфейсе
        updateContractDisplay();

        // 2. Запускаем тихое обновление данных для этого договора
        refreshDataForContract(selectedContract.number, password);
    }

    /**
     * Обновляет данные для конкретного договора (тихое обновление)
     * Работает с существующим RefreshBD
     */
    private void refreshDataForContract(String contractNumber, String password) {
        // Устанавливаем выбранный договор как текущий
        SharedPrefSingleton.getInstance().put("current_contract", contractNumber);

        // Сохраняем пароль для текущего договора (updateSelectedContract передаёт только непустой)
        SharedPrefSingleton.getInstance().put("password", password);

        // Очищаем архивные данные старого договора
        clearArchiveData();

        // Запускаем обновление через существующий метод
        refreshData();
    }

    /**
     * Находит пароль для договора в сохраненных данных
     */
    private String findPasswordForContract(String contractNumber) {
        // contract_count bounds the indexed keys contract_<i>_number and contract_<i>_password;
        // with a count of 0 the loop is skipped and null is returned.
        int savedCount = SharedPrefSingleton.getInstance().getInt("contract_count", 0);

        for (int i = 0; i < savedCount; i++) {
            String savedNumber = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            String savedPassword = SharedPrefSingleton.getInstance().getString("contract_" + i + "_password", "");

            // The first index with a matching number wins; later duplicates of the same number are
            // never reached.
            if (savedNumber.equals(contractNumber)) {
                return savedPassword;
            }
        }

        // Returning null rather than an empty string lets the caller tell "no such contract" from
        // "contract stored with a blank password".
        return null; // Пароль не найден
    }

    /**
     * Очищает архивные данные перед обновлением для нового договора
     */
    private void clearArchiveData() {
        // Очищаем старые данные, чтобы они не мешали
        for (int i = 0; i < 7; i++) {
            // Blanks slots 0 to 6 of both the hntb and hntp key series, so the previous contract's
            // values do not remain under these keys if the refresh fails or does not rewrite them.
            SharedPrefSingleton.getInstance().put("hntb" + i, "");
            SharedPrefSingleton.getInstance().put("hntp" + i, "");
        }

        // Очищаем основные данные
        SharedPrefSingleton.getInstance().put("hntbdupd", "");
        // Written as a long 0L, unlike the string keys around it.
        SharedPrefSingleton.getInstance().put("hntbdupdlong", 0L);
        SharedPrefSingleton.getInstance().put("ITOGO", "");
        SharedPrefSingleton.getInstance().put("PLATEZHI", "");
        SharedPrefSingleton.getInstance().put("BONUS", "");
        SharedPrefSingleton.getInstance().put("currentTar", "");
        SharedPrefSingleton.getInstance().put("INTRAFF", "");
        SharedPrefSingleton.getInstance().put("OUTTRAFF", "");

        // Сбрасываем счетчики уведомлений
        SharedPrefSingleton.getInstance().put("newMsg", "0");
        // Both counters are reset to the string "0" rather than "" because updateMenuBadges parses
        // them with Integer.valueOf, which throws on an empty string.
        SharedPrefSingleton.getInstance().put("newAllert", "0");
    }

    /**
     * Получает список сохраненных договоров с понятными названиями
     */
    private List<ContractInfo> getSavedContractsWithNames() {
        List<ContractInfo> contracts = new ArrayList<>();

        int savedCount = SharedPrefSingleton.getInstance().getInt("contract_count", 0);
        String currentContract = SharedPrefSingleton.getInstance().getString("current_contract", "");

        for (int i = 0; i < savedCount; i++) {
            String contractNumber = SharedPrefSingleton.getInstance().getString("contract_" + i + "_number", "");
            // The name key follows the pattern contract_name_<i>_name, unlike contract_<i>_number;
            // the two are tied together only by the shared index i.
            String contractName = SharedPrefSingleton.getInstance().getString("contract_name_" + i + "_name", "");

            // Entries whose number is empty or only whitespace are skipped, so list positions can
            // differ from the stored indices.
            if (!contractNumber.trim().isEmpty()) {
                // Создаем понятное название
                String displayName;
                // Example: name "Home" and number "12345" give "Home - 12345"; an empty name, or a
                // name equal to the number, gives "12345". The current contract then gets " ✓"
                // appended.
                if (!contractName.isEmpty() && !contractName.equals(contractNumber)) {
                    displayName = contractName + " - " + contractNumber;
                } else {
                    displayName = contractNumber;
                }

                // Если это текущий договор - добавляем галочку
                if (contractNumber.equals(currentContract)) {
                    displayName += " ✓";
                }

                contracts.add(new ContractInfo(contractNumber, displayName));
            }
        }

        return contracts;
    }

    /**
     * Простой класс для хранения информации о договоре
     */
    private static class ContractInfo {
        /**
         * number is the key used for lookups; name is the full dialog label, which may include the
         * number and check mark, not the raw stored name.
         */
        String number;
        String name;

        ContractInfo(String number, String name) {
            this.number = number;
            this.name = name;
        }
    }
    private void initViews(View root) {
        balanceText = root.findViewById(R.id.balanceText);
        buttonGoPay = root.findViewById(R.id.buttonGoPay);
        textPlatezhi = root.findViewById(R.id.textPlatezhi);
        uslugiText = root.findViewById(R.id.uslugiText);
        tariffAndTraff = root.findViewById(R.id.tariffAndTraff);

        cardPayments = root.findViewById(R.id.cardPayments);
        cardBonuses = root.findViewById(R.id.cardBonuses);
        cardTariff = root.findViewById(R.id.cardTariff);
        cardDeviceRouter = root.findViewById(R.id.cardDeviceRouter);

        // DEBUG: Проверяем, нашли ли вью
        if (cardDeviceRouter == null) {
            // Only logs whether the router card exists; when it is missing, setupClickListeners
            // skips it.
            Log.d(TAG, "cardDeviceRouter not found in initViews");
        } else {
            Log.d(TAG, "cardDeviceRouter found in initViews");
        }

        // Обновление отображения договора
        updateContractDisplay();

        // The listeners need the fields assigned above, so this call must come after the lookups.
        setupClickListeners();
        setupSwipeRefreshLayout(root);
    }

    private void setupMenuButtons(View root) {
        // Инициализация кнопок и счетчиков
        btnMessages = root.findViewById(R.id.btnMessages);
        btnAlerts = root.findViewById(R.id.btnAlerts);

        redCircleMessage = root.findViewById(R.id.redCircleMessage);
        redCircleAlert = root.findViewById(R.id.redCircleAlert);

        countTextViewMessage = root.findViewById(R.id.countTextViewMessage);
        countTextViewAlert = root.findViewById(R.id.countTextViewAlert);

        // Обработчики кликов открывают Activity
        btnMessages.setOnClickListener(v -> openMessages());
        btnAlerts.setOnClickListener(v -> openAlerts());

        // Обновляем отображение счетчиков
        updateMenuBadges();
    }

    private void updateMenuBadges() {
        // Обновляем счетчик сообщений
        Integer messageCount = Integer.valueOf(SharedPrefSingleton.getInstance().getString("newMsg", "0"));
        // Examples: 0 gives no text and a hidden circle, 3 gives "3" in a visible circle, and 12
        // gives a visible circle with empty text.
        if (messageCount > 0 && messageCount < 10) {
            countTextViewMessage.setText(String.valueOf(messageCount));
        } else {
            countTextViewMessage.setText("");
        }
        redCircleMessage.setVisibility(messageCount > 0 ? View.VISIBLE : View.GONE);

        // Обновляем счетчик уведомлений
        Integer alertCount = Integer.valueOf(SharedPrefSingleton.getInstance().getString("newAllert", "0"));
        if (alertCount > 0 && alertCount < 10) {
            countTextViewAlert.setText(String.valueOf(alertCount));
        } else {
            countTextViewAlert.setText("");
        }
        redCircleAlert.setVisibility(alertCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void openMessages() {
        // The host activity is used as the Context for the explicit intent.
        Intent intent = new Intent(getActivity(), MessageActivity.class);
        startActivity(intent);
    }

    private void openAlerts() {
        Intent intent = new Intent(getActivity(), AllertActivity.class);
        startActivity(intent);
    }

    /**
     * Called only from the refresh completion callback, so the cards reflect the stored values at
     * the moment that refresh finished.
     */
    private void setupCardData() {
        String balanceValue = SharedPrefSingleton.getInstance().getString("ITOGO", "");
        // An empty ITOGO still renders as " ₽".
        balanceText.setText(balanceValue + " ₽");

        String paymentsValue = SharedPrefSingleton.getInstance().getString("PLATEZHI", "");
        setStyledAmountText(textPlatezhi, "Платежи", paymentsValue);

        String bonusValue = SharedPrefSingleton.getInstance().getString("BONUS", "");
        setStyledAmountText(uslugiText, "Бонусы", bonusValue);

        // Получаем информацию о тарифе
        String predpInfo = SharedPrefSingleton.getInstance().getString("PREDP_INFO", "");
        String prevInfo = SharedPrefSingleton.getInstance().getString("PREV_INFO", "");
        String currentTar = SharedPrefSingleton.getInstance().getString("currentTar", "Нет данных");
        String inTraff = SharedPrefSingleton.getInstance().getString("INTRAFF", "");
        String outTraff = SharedPrefSingleton.getInstance().getString("OUTTRAFF", "");

        // Определяем безлимит по наличию скорости в описании тарифа
        boolean isUnlimited = predpInfo.contains("Скорость") || prevInfo.contains("Скорость");

        // Форматируем информацию о тарифе и трафике
        StringBuilder tariffBuilder = new StringBuilder();
        tariffBuilder.append("Тариф: ").append(currentTar).append("\n");
        tariffBuilder.append("Информация о трафике:").append("\n");
        tariffBuilder.append("- входящий: ").append(inTraff).append("\n");
        tariffBuilder.append("- исходящий: ").append(outTraff);

        // An unlimited tariff is detected by the word "Скорость" in either description. It appends
        // the speed block; otherwise it appends the prepaid and excess lines under the traffic
        // lines.
        if (isUnlimited) {
            // Для безлимита выводим скорость по тарифу
            tariffBuilder.append("\nСкорость по тарифу:").append("\n");
            tariffBuilder.append("- входящая: ").append(extractValueAfterColon(predpInfo)).append("\n");
            tariffBuilder.append("- исходящая: ").append(extractValueAfterColon(prevInfo));
        } else {
            // Для обычного тарифа выводим предоплаченный трафик и превышение
            tariffBuilder.append("\n");
            tariffBuilder.append("- предоплаченный: ").append(extractValueAfterColon(predpInfo)).append("\n");
            tariffBuilder.append("- превышение: ").append(extractValueAfterColon(prevInfo));
        }

        tariffAndTraff.setText(tariffBuilder.toString());
    }

    // Вспомогательный метод для извлечения значения после двоеточия
    private static String extractValueAfterColon(String text) {
        // null or empty input returns "", so a missing description gives an empty value after the
        // label.
        if (text == null || text.isEmpty()) return "";
        // Example: "Limit: 5 GB" gives "5 GB"; "5 GB" without the ": " separator is returned
        // unchanged.
        int i = text.indexOf(": ");
        // Whenever ": " is found this bound holds, since the separator is two characters; "Limit:
        // " yields an empty string.
        if (i >= 0 && i + 2 <= text.length()) {
            return text.substring(i + 2).trim();
        }
        return text; // Возвращаем как есть, если не нашли формат "ключ: значение"
    }

    private void setupClickListeners() {
        // buttonGoPay is used without a null check, so the inflated layout must contain it.
        buttonGoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentScreen();
            }
        });

        // Обработчики кликов на карточках - переход в Баланс и Тариф
        if (cardPayments != null) {
            cardPayments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The payments and bonuses cards both lead to the balance destination.
                    navigateToBalance();
                }
            });
        }

        if (cardBonuses != null) {
            cardBonuses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToBalance();
                }
            });
        }

        if (cardTariff != null) {
            cardTariff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToTariff();
                }
            });
        }

        // ВАЖНО: проверяем null перед установкой слушателя
        if (cardDeviceRouter != null) {
            Log.d(TAG, "cardDeviceRouter click listener attached");
            cardDeviceRouter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "cardDeviceRouter clicked");
                    // A failure to start DeviceActivity is logged and reported with a toast
                    // instead of propagating out of the click handler.
                    try {
                        // Напрямую запускаем DeviceActivity
                        Log.d(TAG, "Starting DeviceActivity from HomeFragment");
                        Intent intent = new Intent(getActivity(), DeviceActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to open DeviceActivity", e);
                        Toast.makeText(getContext(), "Не удалось открыть магазин оборудования", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Log.d(TAG, "cardDeviceRouter is null in setupClickListeners");
        }
    }

    private void openPaymentScreen() {
        try {
            NavController navController = Navigation.findNavController(requireView());

            // Проверяем текущую страницу
            NavDestination currentDestination = navController.getCurrentDestination();
            // Navigation happens only when the current destination is known and is not already the
            // pay screen, so repeated taps do not push duplicate entries.
            if (currentDestination != null && currentDestination.getId() != R.id.navigation_pay) {
                // Подсвечиваем кнопку "Оплата"
                BottomNavigationView bottomNav = requireActivity().findViewById(R.id.nav_view);
                if (bottomNav != null) {
                    // The bottom-navigation item is selected before navigate so that the
                    // highlighted tab matches the screen being opened.
                    bottomNav.setSelectedItemId(R.id.navigation_pay);
                }

                // Переходим на PayFragment
                navController.navigate(R.id.navigation_pay);
            }
        } catch (Exception e) {
            // Any exception, such as requireView throwing IllegalStateException once the view is
            // gone, is logged and the tap is ignored.
            Log.d(TAG, "Ошибка навигации в PayFragment");
        }
    }

    private void navigateToBalance() {
        try {
            NavController navController = Navigation.findNavController(requireView());

            // Проверяем текущую страницу
            NavDestination currentDestination = navController.getCurrentDestination();
            // Same guard as openPaymentScreen, applied to the balance destination.
            if (currentDestination != null && currentDestination.getId() != R.id.navigation_balance) {
                // Подсвечиваем кнопку "Баланс"
                BottomNavigationView bottomNav = requireActivity().findViewById(R.id.nav_view);
                if (bottomNav != null) {
                    bottomNav.setSelectedItemId(R.id.navigation_balance);
                }

                // Переходим на BalanceFragment
                navController.navigate(R.id.navigation_balance);
            }
        } catch (Exception e) {
            Log.d(TAG, "Ошибка навигации в BalanceFragment", e);
        }
    }

    private void navigateToTariff() {
        try {
            NavController navController = Navigation.findNavController(requireView());

            // Проверяем текущую страницу
            NavDestination currentDestination = navController.getCurrentDestination();
            // Same guard as openPaymentScreen, applied to the tariff destination.
            if (currentDestination != null && currentDestination.getId() != R.id.navigation_tariff) {
                // Подсвечиваем кнопку "Тариф"
                BottomNavigationView bottomNav = requireActivity().findViewById(R.id.nav_view);
                if (bottomNav != null) {
                    bottomNav.setSelectedItemId(R.id.navigation_tariff);
                }

                // Переходим на TarFragment
                navController.navigate(R.id.navigation_tariff);
            }
        } catch (Exception e) {
            Log.d(TAG, "Ошибка навигации в TarFragment", e);
        }
    }

    private void setupSwipeRefreshLayout(View root) {
        mySwipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        // Each pull starts refreshData; the spinner is stopped only in the callbacks' finally
        // blocks.
        mySwipeRefreshLayout.setOnRefreshListener(() -> refreshData());
        mySwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    private void refreshData() {
        // A new RefreshBD is created on every call; nothing here keeps or cancels earlier
        // instances, so overlapping refreshes each report back separately.
        RefreshBD refreshBD = new RefreshBD(requireContext());
        refreshBD.setCallback(new RefreshBD.RefreshCallback() {
            @Override
            public void onRefreshStarted() {
                Log.d(TAG, "Обновление данных начато");
            }

            @Override
            public void onRefreshCompleted(String result) {
                // Проверяем, что фрагмент все еще прикреплен к Activity
                if (!isAdded() || getActivity() == null) {
                    Log.d(TAG, "Фрагмент не прикреплен к Activity, пропускаем обновление UI");
                    return;
                }

                // runOnUiThread runs the block on the main thread, or immediately if the call is
                // already on it, because view updates must happen there.
                getActivity().runOnUiThread(() -> {
                    // Повторная проверка внутри UI потока
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    try {
                        // 1. Сначала перезаполняем карточку ПОЛНОСТЬЮ
                        setupCardData();

                        // 2. Потом обновляем бейджи
                        updateMenuBadges();

                        // 3. Обновляем виджет
                        updateAppWidget();

                        // 4. Обрабатываем результат
                        if ("login_fault".equals(result)) {
                            Toast.makeText(getContext(), "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                        } else if ("error".equals(result)) {
                            Toast.makeText(getContext(), "Ошибка обновления", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        // Скрываем индикатор обновления
                        if (mySwipeRefreshLayout != null) {
                            // Being in finally, the spinner stops even if setupCardData, the
                            // badges or the widget update throws.
                            mySwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }

            @Override
            public void onRefreshError(String error) {
                // Same attachment guard as the completion path, for the same reason.
                if (!isAdded() || getActivity() == null) {
                    Log.d(TAG, "Фрагмент не прикреплен к Activity, пропускаем обновление UI");
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    try {
                        Toast.makeText(getContext(), "Ошибка подключения", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (mySwipeRefreshLayout != null) {
                            mySwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
        // Starts the refresh; results arrive only through the callback set above.
        refreshBD.refreshData();
    }

    /**
     * Стилизует текст суммы: увеличивает размер шрифта и делает BOLD
     */
    private void setStyledAmountText(TextView textView, String title, String amount) {
        // Example: title "Платежи" and amount "150" give "Платежи:\n150 ₽"; the amount starts at
        // index 9 and the spans cover indices 9 to 12.
        String fullText = title + ":\n" + amount + " ₽";

        SpannableString spannable = new SpannableString(fullText);

        // Находим позицию суммы в тексте
        int startIndex = fullText.indexOf(amount);
        if (startIndex >= 0) {
            int endIndex = startIndex + amount.length();

            // Делаем сумму BOLD
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    startIndex,
                    endIndex,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // Увеличиваем размер суммы в 1.2 раза
            spannable.setSpan(
                    new RelativeSizeSpan(1.2f),
                    startIndex,
                    endIndex,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        textView.setText(spannable);
    }

    // Обновляем виджет после данных
    private void updateAppWidget() {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(requireContext());
            ComponentName widgetComponent = new ComponentName(requireContext(), HNTAppWidget.class);
            // All placed instances of the widget are found, but only the first id is refreshed
            // below.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

            if (appWidgetIds.length > 0) {
                HNTAppWidget.updateAppWidget(requireContext(), appWidgetManager, appWidgetIds[0]);
            }
        } catch (Exception e) {
            // A widget failure is logged and ignored so it cannot break the card refresh.
            Log.d(TAG, "Ошибка обновления виджета");
        }
    }

    // ============ РАБОТА С WEBVIEW ============
    private void setupWebViews(View root) {
        // Инициализация WebView для промо-страниц
        WebView webPromo = root.findViewById(R.id.webViewHomePromo);
        setupWebView(webPromo);

        // Получение настроек из SharedPreferences и загрузка промо-страниц
        String urlHomePage = SharedPrefSingleton.getInstance().getString("urlHomePage", "");
        String appId = SharedPrefSingleton.getInstance().getString("appid", "");
        String dogovor = SharedPrefSingleton.getInstance().getString("current_contract", "");

        // Формирование URL для промо-страниц с параметрами
        String urlWebPromo = urlHomePage + "?appid=" + appId + "&dogovor=" + dogovor;
        loadPromoWebViews(webPromo, urlWebPromo);
    }

    private void setupWebView(WebView webView) {
        // Установка WebViewClient для обработки ссылок
        webView.setWebViewClient(new ExternalURLView());

        // Настройка параметров WebView для корректной загрузки
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled so the promo page can run scripts and use web
        // storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
    }

    private void loadPromoWebViews(WebView webPromo, String url) {
        // Проверка доступности сети
        if (isNetworkConnected()) {
            // Настройка WebView: установка режима кэширования по умолчанию
            webPromo.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Загрузка URL
            webPromo.loadUrl(url);
            // Отметка, что сайт был загружен
            SharedPrefSingleton.getInstance().put("webPromoLoadWebHome", true);
        } else {
            // Проверка, загружался ли сайт ранее
            boolean isCached = SharedPrefSingleton.getInstance().getBoolean("webPromoLoadWebHome", false);
            // The flag is set whenever loadUrl was called while online, before the page has
            // finished loading, so it does not prove this exact URL is in the cache.
            if (isCached) {
                // Настройка WebView: использование кэша при отсутствии сети
                webPromo.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // Загрузка URL из кэша
                webPromo.loadUrl(url);
            } else {
                // Скрытие WebView
                webPromo.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            // Получаем активную сеть
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            // Получаем возможности сети
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // Returns true only when the active network reports Wi-Fi, cellular, Ethernet or VPN
            // transport; null capabilities count as offline.
            return capabilities != null && (
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            );
        } catch (Exception e) {
            // Any exception, including requireActivity when detached, is treated as no network,
            // which leads to the cache-or-hide branch.
            return false;
        }
    }
}
