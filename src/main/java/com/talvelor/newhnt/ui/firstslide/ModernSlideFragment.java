/*
 * Shows one carousel page, inflated from the layout id passed in its arguments, and wires buttons
 * that depend on which layout it is. The second page opens the Wi-Fi and trace screens. The third
 * page starts a connection check, and the result string decides the status text and colour. When
 * the result is NOINTERNET, the check also hides the chat and site buttons and the descriptive
 * texts. The chat and site buttons open another screen or a browser, and show a toast when no
 * activity can handle the request.
 */
package com.talvelor.newhnt.ui.firstslide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talvelor.newhnt.R;
import com.talvelor.newhnt.ui.join.JoinActivity;
import com.talvelor.newhnt.ui.trace.TraceActivity;
import com.talvelor.newhnt.ui.wifi.WiFiMainActivity;
import com.talvelor.newhnt.utils.ConnectManager;

public class ModernSlideFragment extends Fragment {

    private static final String ARG_LAYOUT_ID = "layout_id";

    /**
     * The layout id travels in the arguments bundle, so it comes back when the system re-creates
     * the fragment.
     */
    public static ModernSlideFragment newInstance(int layoutId) {
        ModernSlideFragment fragment = new ModernSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // getInt returns 0 when the key is missing.
            int layoutId = getArguments().getInt(ARG_LAYOUT_ID);
            View rootView = inflater.inflate(layoutId, container, false);
            setupView(rootView, layoutId);
            return rootView;
        }
        // With no arguments the fragment has no view, so that page shows nothing.
        return null;
    }

    private void setupView(View rootView, int layoutId) {
        // Настройка специальных элементов для разных страниц
        if (layoutId == R.layout.fragment_slide_page2) {
            setupPage2Buttons(rootView);
        } else if (layoutId == R.layout.fragment_slide_page3) {
            setupPage3Buttons(rootView);
        }
    }

    private void setupPage2Buttons(View rootView) {
        // Кнопка WiFi
        Button wifiInfoBtn = rootView.findViewById(R.id.butWiFi);
        // The null checks let a page layout omit either button without a crash.
        if (wifiInfoBtn != null) {
            wifiInfoBtn.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), WiFiMainActivity.class);
                startActivity(intent);
            });
        }

        // Кнопка Trace
        Button traceBtn = rootView.findViewById(R.id.butTrace);
        if (traceBtn != null) {
            traceBtn.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), TraceActivity.class);
                startActivity(intent);
            });
        }
    }

    private void setupPage3Buttons(View rootView) {
        // Проверка интернета
        checkInternetConnection(rootView);

        // Кнопка в чат
        Button onlineChatBtn = rootView.findViewById(R.id.buttonGoJoin);
        if (onlineChatBtn != null) {
            onlineChatBtn.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), JoinActivity.class);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Кнопка сайт
        Button siteBtn = rootView.findViewById(R.id.buttonGotoSite);
        if (siteBtn != null) {
            siteBtn.setOnClickListener(v -> {
                String HNT_URL = "https://company.example";
                // A web address opened with ACTION_VIEW; if no app handles it, the catch below
                // shows a toast.
                Intent browSiteHNT = new Intent(Intent.ACTION_VIEW, Uri.parse(HNT_URL));
                try {
                    startActivity(browSiteHNT);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), "Ошибка! Активность не найдена!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void checkInternetConnection(View rootView) {
        try {
            // If the fragment is not attached, no check starts and the status text stays as in the
            // layout.
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                // The check runs in the background and its result is applied on the main thread
                // when it is ready, so the page does not wait for it. An exception in starting it
                // falls into the catch below, which shows an error line instead.
                ConnectManager internetChecker = new ConnectManager(requireActivity().getApplicationContext()) {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        // The views are looked up again from the captured rootView when the result
                        // arrives. The getActivity() check skips the update if the fragment has
                        // been detached by then.
                        TextView intConnText = rootView.findViewById(R.id.textIntConn);
                        TextView textViewSlide3 = rootView.findViewById(R.id.textViewSlide_3);

                        if (intConnText != null && textViewSlide3 != null && getActivity() != null) {
                            // Only these four values change the text; any other string leaves the
                            // status as it is.
                            switch (result) {
                                case "WIFI":
                                    intConnText.setText("Вы подключены к Wi-Fi другого провайдера.");
                                    intConnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_color));
                                    break;
                                case "MOBILE":
                                    intConnText.setText("Сейчас Вы подключены через мобильный Интернет.");
                                    intConnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_color));
                                    break;
                                case "HNT":
                                    intConnText.setText("Сейчас Вы подключены к Интернет от провайдера Acme Broadband");
                                    intConnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                                    break;
                                case "NOINTERNET":
                                    intConnText.setText("В настоящее время у Вас нет подключения к Интернет на Вашем мобильном устройстве.");
                                    intConnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_color));
                                    // NOINTERNET is the only result that also hides views,
                                    // removing the actions that need a connection.
                                    hideNoInternetViews(rootView);
                                    break;
                            }
                        }
                    }
                };
                internetChecker.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error line is shown only while the fragment is attached, because the colour
            // lookup needs the activity.
            if (getActivity() != null) {
                TextView intConnText = rootView.findViewById(R.id.textIntConn);
                if (intConnText != null) {
                    intConnText.setText("Ошибка проверки соединения");
                    intConnText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_color));
                }
            }
        }
    }

    /**
     * Sets each view found to GONE, so it takes no space and cannot be tapped. Views missing from
     * the layout are skipped.
     */
    private void hideNoInternetViews(View rootView) {
        TextView textViewSlide3 = rootView.findViewById(R.id.textViewSlide_3);
        Button onlineChatBtn = rootView.findViewById(R.id.buttonGoJoin);
        Button siteBtn = rootView.findViewById(R.id.buttonGotoSite);

        if(textViewSlide3 != null) {
            textViewSlide3.setVisibility(View.GONE);
        }

        if(onlineChatBtn != null) {
            onlineChatBtn.setVisibility(View.GONE);
        }

        if(siteBtn != null) {
            siteBtn.setVisibility(View.GONE);
        }

        TextView textView = rootView.findViewById(R.id.textView);
        TextView textViewA = rootView.findViewById(R.id.textViewAbout);

        if(textView != null) {
            textView.setVisibility(View.GONE);
        }

        if(textViewA != null) {
            textViewA.setVisibility(View.GONE);
        }
    }
}
