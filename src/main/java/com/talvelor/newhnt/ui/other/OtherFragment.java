/*
 * Builds the screen of settings and other services from the fragment_other layout. It binds a
 * header TextView to OtherViewModel's LiveData, and wires buttons that each start another
 * activity, open a share chooser or post a test notification. It also shows the app version read
 * from shared preferences. All wiring happens once per view creation in onCreateView, and every
 * listener captures views from that same inflated root.
 */
package com.talvelor.newhnt.ui.other;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.allert.AllertActivity;
import com.talvelor.newhnt.ui.firstslide.ModernSlideActivity;
import com.talvelor.newhnt.ui.login.LoginActivity;
import com.talvelor.newhnt.ui.messages.MessageActivity;
import com.talvelor.newhnt.ui.support.SupportActivity;
import com.talvelor.newhnt.utils.NotificationUtils;
import com.talvelor.newhnt.utils.SharedPrefSingleton;

public class OtherFragment extends Fragment {

    /**
     * Log tag used for the version line below.
     */
    private String TAG = "АВ - OtherFragment";
    private OtherViewModel otherViewModel;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProvider(this) scopes the model to this fragment, so a recreated view gets the
        // same instance and the same LiveData.
        otherViewModel =
                new ViewModelProvider(this).get(OtherViewModel.class);
        View root = inflater.inflate(R.layout.fragment_other, container, false);
        final TextView textView = root.findViewById(R.id.text_other);
        // Observing with the view lifecycle owner ties the observer to this view, not to the
        // fragment. When the view is destroyed and recreated, the old observer is removed rather
        // than stacking up.
        otherViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
    textView.setText(s);
            }
    });
    // Обработчик кнопки "Настройки"
    Button btn_settings = root.findViewById(R.id.buttonSettings);
    // Each screen button follows the same pattern: an explicit Intent built from getActivity() to
    // a fixed activity class, with no extras.
    View.OnClickListener oclBtnSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //переход на активность LoginActivity
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    };
    btn_settings.setOnClickListener(oclBtnSettings);
    // Обработчик кнопки "События"
    Button btn_MesActivity = root.findViewById(R.id.buttonMesActivity);
    View.OnClickListener oclBtnMes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //переход на активность MessageActivity
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            startActivity(intent);
        }
    };
    btn_MesActivity.setOnClickListener(oclBtnMes);
    // Обработчик кнопки "Ваши аварии"
    Button btn_AllertActivity = root.findViewById(R.id.buttonAllertActivity);
    View.OnClickListener oclBtnAllert = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //переход на активность AllertActivity
            Intent intent = new Intent(getActivity(), AllertActivity.class);
            startActivity(intent);
        }
    };
    btn_AllertActivity.setOnClickListener(oclBtnAllert);
    // Обработчик кнопки "Техподдержка"
    Button btn_Support = root.findViewById(R.id.buttonSupport);
    View.OnClickListener oclBtnSupport = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //переход на активность SupportActivity
            Intent intent = new Intent(getActivity(), SupportActivity.class);
            startActivity(intent);
        }
    };
    btn_Support.setOnClickListener(oclBtnSupport);
    // Обработчик кнопки "О программе"
    Button buttonAboutApp = root.findViewById(R.id.buttonAboutApp);
    View.OnClickListener oclBtnAbout= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //переход на активность ModernSlideActivity
            Intent intent = new Intent(getActivity(), ModernSlideActivity.class);
            startActivity(intent);
        }
    };
    buttonAboutApp.setOnClickListener(oclBtnAbout);

    // Обработчик кнопки "Поделиться приложением"
    Button btn_shareapp = (Button) root.findViewById(R.id.buttonShareApp);
    View.OnClickListener oclBtnShare= new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    // ACTION_SEND with text/plain offers the message to any installed app that accepts plain text.
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    String textToSend = "Приложение " +
    " можно скачать в Google Play " +
    "https://play.google.com/store/apps/details?id=com.talvelor.newhnt";
    intent.putExtra(Intent.EXTRA_TEXT, textToSend);
    try {
    // The chooser asks each time instead of using a remembered default app. The catch shows a
    // short toast when no activity can handle the intent, instead of letting the exception reach
    // the click handler.
    startActivity(Intent.createChooser(intent, "Поделиться приложением"));
    } catch (ActivityNotFoundException ex) {
    Toast.makeText(getContext(),
    "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
    }
    }
    };
    btn_shareapp.setOnClickListener(oclBtnShare);

    // ТЕСТОВЫЙ ПРИМЕР
    Button testNotificationBtn = root.findViewById(R.id.test_notification_btn);
        // Development-only button that posts a notification directly, with no server event behind
        // it.
        testNotificationBtn.setOnClickListener(v -> {
                    // A fixed status string is passed through; which notification it produces is
                    // decided inside NotificationUtils.
                    String TestStatus = "5";
                    NotificationUtils.showMessageNotification(getContext(), TestStatus);
                    Log.d("TEST","Тестовое уведомление отправлено");
                }
                );

    //Вывод в TextView текущую версию приложения
    TextView textViewAppVer = (TextView) root.findViewById(R.id.textViewAppVer);
    // Falls back to "" when "hntappver" was never stored, so the label then shows only its prefix.
    String verapp = SharedPrefSingleton.getInstance().getString("hntappver","");
    Log.d(TAG, "Текущая версия приложения: " + verapp);
    textViewAppVer.setText("Версия приложения: " + verapp);
    return root;
    }
    }
