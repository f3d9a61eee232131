package com.talvelor.newhnt;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int logo_sequential = 0x7f010021;
        public static final int pulse_effect = 0x7f010031;
        public static final int text_wave = 0x7f010032;
    }
    public static final class color {
        private color() {
        }

        public static final int background_light = 0x7f05001f;
        public static final int black_color = 0x7f050022;
        public static final int blue_color = 0x7f050023;
        public static final int bottom_nav_background = 0x7f050024;
        public static final int bottom_nav_border = 0x7f050025;
        public static final int bottom_nav_item_color = 0x7f050026;
        public static final int bottom_nav_pill_border = 0x7f050027;
        public static final int bottom_nav_pill_end = 0x7f050028;
        public static final int bottom_nav_pill_start = 0x7f050029;
        public static final int bottom_nav_ripple_color = 0x7f05002a;
        public static final int colorAccent = 0x7f050039;
        public static final int colorPrimary = 0x7f05003a;
        public static final int colorPrimaryDark = 0x7f05003b;
        public static final int glass_border_white_30 = 0x7f050075;
        public static final int glass_white_40 = 0x7f050076;
        public static final int glass_white_80 = 0x7f050077;
        public static final int gray_color = 0x7f050078;
        public static final int ic_launcher_background = 0x7f05007b;
        public static final int light_green = 0x7f05007c;
        public static final int red_color = 0x7f0503c1;
        public static final int signal_excellent = 0x7f0503c8;
        public static final int signal_fair = 0x7f0503c9;
        public static final int signal_good = 0x7f0503ca;
        public static final int signal_poor = 0x7f0503cb;
        public static final int signal_weak = 0x7f0503cc;
        public static final int tab_icon_tint_selector = 0x7f0503d3;
        public static final int tab_text_color_selector = 0x7f0503d4;
        public static final int white = 0x7f0503d7;
        public static final int white_color = 0x7f0503d8;
    }
    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 0x7f060051;
        public static final int activity_vertical_margin = 0x7f060052;
        public static final int bottom_nav_content_inset = 0x7f060054;
        public static final int widget_margin = 0x7f060416;
    }
    public static final class drawable {
        private drawable() {
        }

        public static final int bg_close_button = 0x7f070079;
        public static final int bg_contract_field = 0x7f07007a;
        public static final int bg_contract_field_with_arrow = 0x7f07007b;
        public static final int bottom_nav_glass_background = 0x7f07007c;
        public static final int bottom_nav_item_background = 0x7f07007d;
        public static final int button_contrast_selector = 0x7f070086;
        public static final int button_green_selector = 0x7f070087;
        public static final int button_modern_slide_selector = 0x7f070088;
        public static final int button_white_selector = 0x7f070089;
        public static final int circle_red = 0x7f07008a;
        public static final int circle_white = 0x7f07008b;
        public static final int filter_button_with_count = 0x7f0700a6;
        public static final int filter_button_with_count_selected = 0x7f0700a7;
        public static final int glow_background = 0x7f0700a8;
        public static final int gradient_widget = 0x7f0700ab;
        public static final int hnt_logo = 0x7f0700ac;
        public static final int hnt_logo_white = 0x7f0700ad;
        public static final int ic_access_time_black_24dp = 0x7f0700ae;
        public static final int ic_account_balance_black_24dp = 0x7f0700af;
        public static final int ic_account_balance_wallet_black_24dp = 0x7f0700b0;
        public static final int ic_action_name = 0x7f0700b1;
        public static final int ic_arrow_drop_down_24 = 0x7f0700b3;
        public static final int ic_attach_file_24 = 0x7f0700b4;
        public static final int ic_check_box_black_24dp = 0x7f0700bb;
        public static final int ic_check_circle_green = 0x7f0700bc;
        public static final int ic_check_green_24dp = 0x7f0700bd;
        public static final int ic_close_red_24dp = 0x7f0700c0;
        public static final int ic_close_white = 0x7f0700c1;
        public static final int ic_edit_black_24dp = 0x7f0700c2;
        public static final int ic_headphones_circle = 0x7f0700c5;
        public static final int ic_help_outline_black_24dp = 0x7f0700c6;
        public static final int ic_home_black_24dp = 0x7f0700c7;
        public static final int ic_keyboard_arrow_right_black_24dp = 0x7f0700c8;
        public static final int ic_library_books_black_24dp = 0x7f0700ca;
        public static final int ic_live_help_white_24dp = 0x7f0700cb;
        public static final int ic_loop_black_16dp = 0x7f0700cc;
        public static final int ic_mail_outline_black_24dp = 0x7f0700d0;
        public static final int ic_mail_outline_white_24dp = 0x7f0700d1;
        public static final int ic_more_circle_24 = 0x7f0700d2;
        public static final int ic_network_check_white_24dp = 0x7f0700d8;
        public static final int ic_notifications_none_black_24dp = 0x7f0700d9;
        public static final int ic_notifications_none_white_24dp = 0x7f0700da;
        public static final int ic_payment_white_24dp = 0x7f0700db;
        public static final int ic_phone_black_24dp = 0x7f0700dc;
        public static final int ic_ruble_24 = 0x7f0700dd;
        public static final int ic_send_black_24dp = 0x7f0700df;
        public static final int ic_settings_applications_black_24dp = 0x7f0700e0;
        public static final int ic_share_black_24dp = 0x7f0700e1;
        public static final int ic_speedometer_24 = 0x7f0700e2;
        public static final int ic_tv_24dp = 0x7f0700e3;
        public static final int ic_wifi_white_24dp = 0x7f0700e4;
        public static final int indicator_active = 0x7f0700e6;
        public static final int indicator_inactive = 0x7f0700e7;
        public static final int my_message = 0x7f070123;
        public static final int progressbar_green = 0x7f070132;
        public static final int progressbar_orange = 0x7f070133;
        public static final int progressbar_red = 0x7f070134;
        public static final int progressbar_yellow = 0x7f070135;
        public static final int rounded_corner = 0x7f070136;
        public static final int shape = 0x7f070137;
        public static final int spinner_arrow = 0x7f070138;
        public static final int spinner_background = 0x7f070139;
        public static final int table_odd_lines = 0x7f07013a;
        public static final int table_pair_lines = 0x7f07013b;
        public static final int their_message = 0x7f07013d;
        public static final int widget_preview_4x6 = 0x7f070140;
    }
    public static final class id {
        private id() {
        }

        public static final int ChannelSSID = 0x7f080004;
        public static final int HiddenSSID = 0x7f080006;
        public static final int LinkSpeed = 0x7f080007;
        public static final int NetworkId = 0x7f08000a;
        public static final int RSSI = 0x7f08000b;
        public static final int SSID = 0x7f080010;
        public static final int WifiVersion = 0x7f080014;
        public static final int addToCalendarButton = 0x7f080050;
        public static final int add_contract_button = 0x7f080051;
        public static final int appwidget_text = 0x7f08005f;
        public static final int avatar = 0x7f08006a;
        public static final int balanceLabel = 0x7f08006c;
        public static final int balanceText = 0x7f08006d;
        public static final int balance_text = 0x7f08006e;
        public static final int bottomPadding = 0x7f080077;
        public static final int btnAlerts = 0x7f08007c;
        public static final int btnClose = 0x7f08007d;
        public static final int btnMessages = 0x7f08007e;
        public static final int btnRefresh = 0x7f08007f;
        public static final int btnScan = 0x7f080080;
        public static final int butTrace = 0x7f080081;
        public static final int butTraceAllert = 0x7f080082;
        public static final int butWiFi = 0x7f080083;
        public static final int button = 0x7f080084;
        public static final int buttonAboutApp = 0x7f080085;
        public static final int buttonAllertActivity = 0x7f080086;
        public static final int buttonAttachFile = 0x7f080087;
        public static final int buttonCallHNTJoin = 0x7f080088;
        public static final int buttonCallHNTMessage = 0x7f080089;
        public static final int buttonCallHNTPayproccess = 0x7f08008a;
        public static final int buttonCallHNTjivo = 0x7f080343;
        public static final int buttonChangeTariff = 0x7f08008b;
        public static final int buttonGoJoin = 0x7f08008c;
        public static final int buttonGoPay = 0x7f08008d;
        public static final int buttonGotoSite = 0x7f08008e;
        public static final int buttonLKLogin = 0x7f08008f;
        public static final int buttonLaunch = 0x7f080090;
        public static final int buttonMesActivity = 0x7f080091;
        public static final int buttonSend = 0x7f080093;
        public static final int buttonSendMessage = 0x7f080094;
        public static final int buttonSettings = 0x7f080095;
        public static final int buttonShareApp = 0x7f080096;
        public static final int buttonSupport = 0x7f080097;
        public static final int calendar_status = 0x7f080099;
        public static final int cardBalance = 0x7f08009d;
        public static final int cardBonuses = 0x7f08009e;
        public static final int cardDeviceRouter = 0x7f08009f;
        public static final int cardDeviceTv = 0x7f0800a0;
        public static final int cardPayments = 0x7f0800a1;
        public static final int cardPromo = 0x7f0800a2;
        public static final int cardPromo1 = 0x7f0800a3;
        public static final int cardTariff = 0x7f0800a4;
        public static final int cardView = 0x7f0800a5;
        public static final int cardViewPay = 0x7f0800a6;
        public static final int cardViewPay1 = 0x7f0800a7;
        public static final int cardViewPay2 = 0x7f0800a8;
        public static final int checkmark = 0x7f0800b4;
        public static final int close_button = 0x7f0800bb;
        public static final int condcredit = 0x7f0800bf;
        public static final int contract_label = 0x7f0800c7;
        public static final int contract_name_header = 0x7f0800c8;
        public static final int contract_name_input = 0x7f0800c9;
        public static final int contract_name_layout = 0x7f0800ca;
        public static final int contract_name_text = 0x7f0800cb;
        public static final int contracts_container = 0x7f0800cc;
        public static final int copyResultsButton = 0x7f0800ce;
        public static final int countTextViewAlert = 0x7f0800d0;
        public static final int countTextViewMessage = 0x7f0800d1;
        public static final int creditButton = 0x7f0800d4;
        public static final int creditcheckBox = 0x7f0800d5;
        public static final int creditgroup = 0x7f0800d6;
        public static final int currentTar = 0x7f0800d8;
        public static final int currentTarDescr = 0x7f0800d9;
        public static final int dbm = 0x7f0800df;
        public static final int deldataButton = 0x7f0800e4;
        public static final int deleventButton = 0x7f0800e5;
        public static final int deviceDescription = 0x7f0800ed;
        public static final int deviceDetailDescription = 0x7f0800ee;
        public static final int deviceDetailImageProgress = 0x7f0800ef;
        public static final int deviceDetailMainImage = 0x7f0800f0;
        public static final int deviceDetailName = 0x7f0800f1;
        public static final int deviceDetailOrderButton = 0x7f0800f2;
        public static final int deviceDetailPrice = 0x7f0800f3;
        public static final int deviceDetailProgress = 0x7f0800f4;
        public static final int deviceDetailStock = 0x7f0800f5;
        public static final int deviceDetailThumbnails = 0x7f0800f6;
        public static final int deviceDetailThumbnailsSection = 0x7f0800f7;
        public static final int deviceDetailToolbar = 0x7f0800f8;
        public static final int deviceDetailsButton = 0x7f0800f9;
        public static final int deviceEmptyView = 0x7f0800fa;
        public static final int deviceName = 0x7f0800fb;
        public static final int deviceOrderButton = 0x7f0800fc;
        public static final int devicePrice = 0x7f0800fd;
        public static final int deviceProgressBar = 0x7f0800fe;
        public static final int deviceRecyclerView = 0x7f0800ff;
        public static final int deviceStock = 0x7f080100;
        public static final int deviceSubtitle = 0x7f080101;
        public static final int deviceTitle = 0x7f080102;
        public static final int dogovor_text = 0x7f08010b;
        public static final int dogovornumber = 0x7f08010c;
        public static final int dogovornumber_layout = 0x7f08010d;
        public static final int editTextMessage = 0x7f08011c;
        public static final int editTextMessage_layout = 0x7f08011d;
        public static final int editTextPing = 0x7f08011e;
        public static final int editTextPing_layout = 0x7f08011f;
        public static final int edit_contract_name_button = 0x7f080120;
        public static final int emailChevron = 0x7f080124;
        public static final int emailIcon = 0x7f080125;
        public static final int emailInfo = 0x7f080126;
        public static final int emailRow = 0x7f080127;
        public static final int extraData_text = 0x7f080133;
        public static final int filter_container = 0x7f080139;
        public static final int filter_label = 0x7f08013a;
        public static final int glow_effect = 0x7f08014a;
        public static final int goAppButton = 0x7f08014b;
        public static final int gopayButton = 0x7f08014d;
        public static final int imageViewStatusPing = 0x7f080163;
        public static final int indicator1 = 0x7f080167;
        public static final int indicator2 = 0x7f080168;
        public static final int indicator3 = 0x7f080169;
        public static final int indicatorContainer1 = 0x7f08016a;
        public static final int indicatorContainer2 = 0x7f08016b;
        public static final int indicatorContainer3 = 0x7f08016c;
        public static final int indicatorLayout = 0x7f08016d;
        public static final int infoScanWiFi = 0x7f08016f;
        public static final int infocredit = 0x7f080170;
        public static final int infopayonline = 0x7f080171;
        public static final int infoqrcode = 0x7f080172;
        public static final int jivoMessageGroup = 0x7f080344;
        public static final int jivomessages_view = 0x7f080345;
        public static final int layout_contract_texts = 0x7f08017c;
        public static final int listViewTraceroute = 0x7f080185;
        public static final int list_view_wifi_networks = 0x7f080187;
        public static final int loading = 0x7f080188;
        public static final int loadingMessages = 0x7f080189;
        public static final int loading_indicator = 0x7f08018a;
        public static final int location_status = 0x7f08018c;
        public static final int loginButton = 0x7f08018d;
        public static final int logo_image = 0x7f08018e;
        public static final int main_container = 0x7f080191;
        public static final int messageGroup = 0x7f0801ad;
        public static final int message_body = 0x7f0801ae;
        public static final int message_data = 0x7f0801af;
        public static final int messages_list = 0x7f0801b0;
        public static final int name = 0x7f0801d1;
        public static final int nav_host_fragment = 0x7f0801d3;
        public static final int nav_view = 0x7f0801d5;
        public static final int navigation_balance = 0x7f0801d6;
        public static final int navigation_home = 0x7f0801e0;
        public static final int navigation_other = 0x7f0801e2;
        public static final int navigation_pay = 0x7f0801e3;
        public static final int navigation_tariff = 0x7f0801e4;
        public static final int networks_count = 0x7f0801e5;
        public static final int newAllert_text = 0x7f0801e9;
        public static final int newMsg_text = 0x7f0801ea;
        public static final int nocredit = 0x7f0801ed;
        public static final int notification_status = 0x7f0801f4;
        public static final int open_app_settings_button = 0x7f0801f8;
        public static final int orderCommentEditText = 0x7f08020a;
        public static final int orderDevicePrice = 0x7f08020b;
        public static final int orderDeviceTitle = 0x7f08020c;
        public static final int orderQuantityEditText = 0x7f08020d;
        public static final int pager = 0x7f080212;
        public static final int password = 0x7f080218;
        public static final int pay = 0x7f08021c;
        public static final int payData_text = 0x7f08021d;
        public static final int paybutton = 0x7f08021e;
        public static final int paygroup = 0x7f08021f;
        public static final int paysum = 0x7f080220;
        public static final int paysum_layout = 0x7f080221;
        public static final int permissions_status_layout = 0x7f080224;
        public static final int phoneChevron = 0x7f080225;
        public static final int phoneIcon = 0x7f080226;
        public static final int phoneInfo = 0x7f080227;
        public static final int phoneRow = 0x7f080228;
        public static final int phonenumber = 0x7f080229;
        public static final int phonenumber_layout = 0x7f08022a;
        public static final int progressBar = 0x7f080230;
        public static final int progressBar1 = 0x7f080231;
        public static final int progressBarPing = 0x7f080232;
        public static final int progressBarTestQualityText = 0x7f080233;
        public static final int progressBarTestQualityWiFi = 0x7f080234;
        public static final int qrcodebutton = 0x7f080237;
        public static final int qrcodefio = 0x7f080238;
        public static final int qrcodefio_layout = 0x7f080239;
        public static final int qrcodegroup = 0x7f08023a;
        public static final int qrcodesum = 0x7f08023b;
        public static final int qrcodesum_layout = 0x7f08023c;
        public static final int qrcodewebview = 0x7f08023d;
        public static final int qualitywifi = 0x7f08023e;
        public static final int quickMenu = 0x7f08023f;
        public static final int quickMenuBalance = 0x7f080240;
        public static final int quickMenuPay = 0x7f080241;
        public static final int recommendationsBorder = 0x7f080244;
        public static final int recommendationsText = 0x7f080245;
        public static final int recyclerTariffs = 0x7f080247;
        public static final int redCircleAlert = 0x7f080248;
        public static final int redCircleMessage = 0x7f080249;
        public static final int remove_contract = 0x7f08024a;
        public static final int request_permissions_button = 0x7f08024c;
        public static final int restartScanButton = 0x7f08024d;
        public static final int restpassButton = 0x7f08024e;
        public static final int resultsButtonsPanel = 0x7f08024f;
        public static final int scanResultsBorder = 0x7f08025d;
        public static final int scanResultsText = 0x7f08025e;
        public static final int scan_button = 0x7f08025f;
        public static final int searchButton = 0x7f080266;
        public static final int searchEditText = 0x7f080267;
        public static final int sendWiFiButton = 0x7f080275;
        public static final int signalBar = 0x7f08027c;
        public static final int speBut = 0x7f080289;
        public static final int speed_text = 0x7f08028b;
        public static final int spinner = 0x7f08028c;
        public static final int splash_text = 0x7f08028d;
        public static final int summa = 0x7f0802a5;
        public static final int summa_layout = 0x7f0802a6;
        public static final int supportIcon = 0x7f0802a7;
        public static final int supportSubtitle = 0x7f0802a9;
        public static final int supportTitle = 0x7f0802aa;
        public static final int swiperefresh = 0x7f0802ab;
        public static final int tabLayout = 0x7f0802ac;
        public static final int tab_layout = 0x7f0802ae;
        public static final int tarRecom = 0x7f0802bc;
        public static final int tariffAndTraff = 0x7f0802bd;
        public static final int tariff_text = 0x7f0802be;
        public static final int test_notification_btn = 0x7f0802bf;
        public static final int test_notifications_button = 0x7f0802c0;
        public static final int textError = 0x7f0802c4;
        public static final int textInfoChat = 0x7f0802c5;
        public static final int textIntConn = 0x7f0802c6;
        public static final int textPlatezhi = 0x7f0802c7;
        public static final int textResult = 0x7f0802c8;
        public static final int textSectionDescription = 0x7f0802c9;
        public static final int textSectionTitle = 0x7f0802ca;
        public static final int textTariffBadge = 0x7f0802ce;
        public static final int textTariffConditions = 0x7f0802cf;
        public static final int textTariffName = 0x7f0802d0;
        public static final int textTariffPrice = 0x7f0802d1;
        public static final int textTariffShortDescription = 0x7f0802d2;
        public static final int textTariffSpeed = 0x7f0802d3;
        public static final int textTestQualityWiFi = 0x7f0802d4;
        public static final int textView = 0x7f0802d6;
        public static final int textView7 = 0x7f0802d7;
        public static final int textViewAbout = 0x7f0802d8;
        public static final int textViewAllertText = 0x7f0802d9;
        public static final int textViewAppVer = 0x7f0802da;
        public static final int textViewBalance = 0x7f0802db;
        public static final int textViewCallHNTJoin = 0x7f0802dc;
        public static final int textViewCallHNTMessage = 0x7f0802dd;
        public static final int textViewCallHNTPayproccess = 0x7f0802de;
        public static final int textViewCallHNTjivo = 0x7f080346;
        public static final int textViewIntConnJivo = 0x7f080347;
        public static final int textViewIntConnJoin = 0x7f0802df;
        public static final int textViewIntConnMessage = 0x7f0802e0;
        public static final int textViewIntConnPayproccess = 0x7f0802e1;
        public static final int textViewInternetConn = 0x7f0802e2;
        public static final int textViewIp = 0x7f0802e3;
        public static final int textViewNumber = 0x7f0802e4;
        public static final int textViewPay = 0x7f0802e5;
        public static final int textViewPerson = 0x7f0802e6;
        public static final int textViewSlide_3 = 0x7f0802e7;
        public static final int textViewTime = 0x7f0802e8;
        public static final int textViewextIP = 0x7f0802e9;
        public static final int textViewinternetIP = 0x7f0802ea;
        public static final int textViewlocalIP = 0x7f0802eb;
        public static final int text_balance = 0x7f0802ec;
        public static final int text_balance_dog = 0x7f0802ed;
        public static final int text_balance_dog_name = 0x7f0802ee;
        public static final int text_home_dog = 0x7f0802ef;
        public static final int text_home_dog_name = 0x7f0802f0;
        public static final int text_other = 0x7f0802f4;
        public static final int text_pay_dog = 0x7f0802f5;
        public static final int text_pay_dog_name = 0x7f0802f6;
        public static final int text_tariff = 0x7f0802f7;
        public static final int thumbnailImage = 0x7f0802fe;
        public static final int timerScan = 0x7f080300;
        public static final int titlecredit = 0x7f080304;
        public static final int titlepayonline = 0x7f080305;
        public static final int titleqrcode = 0x7f080306;
        public static final int toolbar = 0x7f080308;
        public static final int traffic_text = 0x7f08030d;
        public static final int tvDetails = 0x7f080319;
        public static final int tvSignal = 0x7f08031a;
        public static final int tvSsid = 0x7f08031b;
        public static final int tvWifiVersion = 0x7f08031c;
        public static final int update_button = 0x7f080321;
        public static final int update_current_version = 0x7f080322;
        public static final int update_message = 0x7f080323;
        public static final int update_root = 0x7f080324;
        public static final int update_title = 0x7f080325;
        public static final int useremail = 0x7f080327;
        public static final int useremail_layout = 0x7f080328;
        public static final int uslugiText = 0x7f080329;
        public static final int viewPager = 0x7f08032c;
        public static final int webViewBalance = 0x7f080336;
        public static final int webViewBalancePromo = 0x7f080337;
        public static final int webViewHomePromo = 0x7f080338;
        public static final int webViewJoin = 0x7f080339;
        public static final int webViewPayprocess = 0x7f08033a;
        public static final int webViewSupport = 0x7f08033b;
        public static final int workTimeIcon = 0x7f080341;
        public static final int workTimeValue = 0x7f080342;
    }
    public static final class layout {
        private layout() {
        }

        public static final int activity_allert = 0x7f0b001c;
        public static final int activity_device = 0x7f0b001d;
        public static final int activity_device_detail = 0x7f0b001e;
        public static final int activity_jivo = 0x7f0b0052;
        public static final int activity_join = 0x7f0b001f;
        public static final int activity_login = 0x7f0b0020;
        public static final int activity_main = 0x7f0b0021;
        public static final int activity_message = 0x7f0b0022;
        public static final int activity_modern_slide = 0x7f0b0023;
        public static final int activity_payproccess = 0x7f0b0024;
        public static final int activity_splash = 0x7f0b0025;
        public static final int activity_support = 0x7f0b0026;
        public static final int activity_trace = 0x7f0b0027;
        public static final int activity_update = 0x7f0b0028;
        public static final int activity_wifi = 0x7f0b0029;
        public static final int content_trace = 0x7f0b002a;
        public static final int contract_item_layout = 0x7f0b002b;
        public static final int dialog_contract_name = 0x7f0b003c;
        public static final int dialog_device_order = 0x7f0b003d;
        public static final int fragment_all_tariffs = 0x7f0b003e;
        public static final int fragment_balance = 0x7f0b003f;
        public static final int fragment_home = 0x7f0b0040;
        public static final int fragment_my_tariff = 0x7f0b0041;
        public static final int fragment_other = 0x7f0b0042;
        public static final int fragment_pay = 0x7f0b0043;
        public static final int fragment_slide_page1 = 0x7f0b0044;
        public static final int fragment_slide_page2 = 0x7f0b0045;
        public static final int fragment_slide_page3 = 0x7f0b0046;
        public static final int fragment_tariff = 0x7f0b0047;
        public static final int fragment_wifi_page_1 = 0x7f0b0048;
        public static final int fragment_wifi_page_2 = 0x7f0b0049;
        public static final int fragment_wifi_page_3 = 0x7f0b004a;
        public static final int item_device = 0x7f0b004d;
        public static final int item_device_thumbnail = 0x7f0b004e;
        public static final int item_tariff = 0x7f0b004f;
        public static final int item_tariff_header = 0x7f0b0050;
        public static final int item_trace_list = 0x7f0b0051;
        public static final int my_message = 0x7f0b0087;
        public static final int their_message = 0x7f0b009c;
        public static final int widget_4x2 = 0x7f0b009d;
        public static final int widget_4x6 = 0x7f0b009e;
        public static final int widget_7x8 = 0x7f0b009f;
        public static final int wifi_analyzer_item = 0x7f0b00a0;
        public static final int wifi_dataset = 0x7f0b00a1;
    }
    public static final class menu {
        private menu() {
        }

        public static final int bottom_nav_menu = 0x7f0d0000;
    }
    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_foreground = 0x7f0e0001;
        public static final int ic_launcher_round = 0x7f0e0002;
    }
    public static final class navigation {
        private navigation() {
        }

        public static final int mobile_navigation = 0x7f0f0000;
    }
    public static final class string {
        private string() {
        }

        public static final int action_del_data = 0x7f11001b;
        public static final int action_rest_pass = 0x7f11001c;
        public static final int action_sign_in = 0x7f11001d;
        public static final int add_contract = 0x7f11001e;
        public static final int app_name = 0x7f110020;
        public static final int appwidget_text = 0x7f110022;
        public static final int bt_SL2_1 = 0x7f110028;
        public static final int bt_SL2_2 = 0x7f110029;
        public static final int bt_spe_2 = 0x7f11002a;
        public static final int button_other_settins = 0x7f11002b;
        public static final int chat_help_message = 0x7f110036;
        public static final int close = 0x7f110038;
        public static final int error = 0x7f11004c;
        public static final int invalid_contract = 0x7f110054;
        public static final int invalid_password = 0x7f110055;
        public static final int invalid_phonenumber = 0x7f110056;
        public static final int invalid_username = 0x7f110057;
        public static final int login_failed = 0x7f110059;
        public static final int no_connectivity = 0x7f1100c7;
        public static final int no_internet_message = 0x7f1100c8;
        public static final int no_ping = 0x7f1100c9;
        public static final int no_text = 0x7f1100ca;
        public static final int normal_payment_message = 0x7f1100cb;
        public static final int permission_cancel = 0x7f1100d1;
        public static final int permission_message = 0x7f1100d2;
        public static final int permission_ok = 0x7f1100d3;
        public static final int prompt_dogovornumber = 0x7f1100d4;
        public static final int prompt_email = 0x7f1100d5;
        public static final int prompt_password = 0x7f1100d6;
        public static final int prompt_phonenumber = 0x7f1100d7;
        public static final int rta_dialog_cancel = 0x7f1100d8;
        public static final int rta_dialog_message = 0x7f1100d9;
        public static final int rta_dialog_no = 0x7f1100da;
        public static final int rta_dialog_ok = 0x7f1100db;
        public static final int rta_dialog_title = 0x7f1100dc;
        public static final int send_message = 0x7f1100e1;
        public static final int text_IntConn = 0x7f1100e5;
        public static final int text_SL1_1 = 0x7f1100e6;
        public static final int text_SL1_2 = 0x7f1100e7;
        public static final int text_SL2_1 = 0x7f1100e8;
        public static final int text_SL2_2 = 0x7f1100e9;
        public static final int text_SL3_2 = 0x7f1100ea;
        public static final int text_SL3_4 = 0x7f1100eb;
        public static final int text_SL3_5 = 0x7f1100ec;
        public static final int text_ViewPerson = 0x7f1100ed;
        public static final int text_spe_1 = 0x7f1100ee;
        public static final int text_spe_2 = 0x7f1100ef;
        public static final int textview_balance = 0x7f1100f0;
        public static final int timeout = 0x7f1100f1;
        public static final int title_activity_login = 0x7f1100f2;
        public static final int update_button_text = 0x7f1100f3;
        public static final int update_close_app = 0x7f1100f4;
        public static final int update_current_version_label = 0x7f1100f5;
        public static final int update_later = 0x7f1100f6;
        public static final int update_optional_default_message = 0x7f1100f7;
        public static final int update_optional_message_with_version = 0x7f1100f8;
        public static final int update_optional_title = 0x7f1100f9;
        public static final int update_optional_title_with_version = 0x7f1100fa;
        public static final int update_required_default_message = 0x7f1100fb;
        public static final int update_required_message_with_version = 0x7f1100fc;
        public static final int update_required_title = 0x7f1100fd;
        public static final int update_required_title_with_version = 0x7f1100fe;
    }
    public static final class style {
        private style() {
        }

        public static final int AppTheme = 0x7f12000b;
        public static final int AppTheme_NoActionBar = 0x7f12000c;
        public static final int BottomNavTextActive = 0x7f12012b;
        public static final int BottomNavTextInactive = 0x7f12012c;
        public static final int ButtonOnDarkBackground = 0x7f12012d;
        public static final int ButtonOnLightBackground = 0x7f12012e;
        public static final int ContrastButtonStyle = 0x7f120132;
        public static final int GreenButtonStyleCompat = 0x7f120133;
        public static final int ModernCheckBox = 0x7f120148;
        public static final int ModernSlideButtonStyle = 0x7f120149;
        public static final int ModernTextInputEditText = 0x7f12014a;
        public static final int ModernTextInputLayout = 0x7f12014b;
        public static final int TextBody = 0x7f120267;
        public static final int TextCaption = 0x7f120268;
        public static final int TextSmall = 0x7f120269;
        public static final int TextTitle = 0x7f12026a;
        public static final int WhiteButtonStyleCompat = 0x7f12034f;
    }
    public static final class xml {
        private xml() {
        }

        public static final int file_paths = 0x7f140000;
        public static final int hntapp_widget_info = 0x7f140001;
    }
}
