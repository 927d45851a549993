package it.quavedor.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int quavedor_primary = 0x7f0502f4;
        public static int quavedor_primary_dark = 0x7f0502f5;
        public static int quavedor_secondary = 0x7f0502f6;
        public static int quavedor_surface = 0x7f0502f7;
        public static int quavedor_surface_soft = 0x7f0502f8;
        public static int quavedor_text_primary = 0x7f0502f9;
        public static int quavedor_text_secondary = 0x7f0502fa;
        public static int quavedor_outline = 0x7f0502f3;
        public static int quavedor_chip_positive = 0x7f0502f1;
        public static int quavedor_chip_neutral = 0x7f0502f0;
        public static int quavedor_chip_warm = 0x7f0502f2;

        public static int history_filter_background = 0x7f05005f;
        public static int history_filter_stroke = 0x7f050060;
        public static int history_filter_text = 0x7f050061;
        private color() {
        }
    }

    public static final class drawable {
        public static int bg_app_surface = 0x7f070079;
        private drawable() {
        }
    }

    public static final class id {
        public static int buttonActivate = 0x7f080065;
        public static int buttonCheckPolling = 0x7f080066;
        public static int buttonClear = 0x7f080067;
        public static int buttonClearHistory = 0x7f080068;
        public static int buttonExportDiagnostics = 0x7f080069;
        public static int buttonFilterAll = 0x7f08006a;
        public static int buttonFilterIssues = 0x7f08006b;
        public static int buttonFilterJobs = 0x7f08006c;
        public static int buttonRestorePairing = 0x7f08006e;
        public static int buttonSendJob = 0x7f08006f;
        public static int chipAutomationState = 0x7f08007e;
        public static int chipMerchantDomain = 0x7f08007f;
        public static int chipPollingState = 0x7f080080;
        public static int containerEnvironment = 0x7f08008d;
        public static int editDomain = 0x7f0800bc;
        public static int editPassword = 0x7f0800bd;
        public static int editPollingInterval = 0x7f0800be;
        public static int historyFilterGroup = 0x7f0800e7;
        public static int layoutDomain = 0x7f0800ff;
        public static int layoutPassword = 0x7f080100;
        public static int layoutPollingInterval = 0x7f080101;
        public static int switchAutomation = 0x7f0801c5;
        public static int switchEnvironment = 0x7f0801c6;
        public static int textBuildInfo = 0x7f0801d7;
        public static int textCurrentJob = 0x7f0801d8;
        public static int textEnvironmentHint = 0x7f0801da;
        public static int textHistory = 0x7f0801db;
        public static int textOperationalStatus = 0x7f0801dc;
        public static int textPollingResult = 0x7f0801dd;
        public static int textSavedConfig = 0x7f0801de;
        public static int textStatus = 0x7f0801e2;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int subtitle = 0x7f0f013f;
        public static int console_label = 0x7f0f0044;
        public static int hero_logo_content_description = 0x7f0f005f;
        public static int placeholder_domain = 0x7f0f00ff;
        public static int placeholder_password = 0x7f0f0100;
        public static int hint_domain = 0x7f0f0061;
        public static int hint_password = 0x7f0f0062;
        public static int polling_interval_label = 0x7f0f010d;
        public static int polling_interval_10_minutes = 0x7f0f0106;
        public static int polling_interval_1_hour = 0x7f0f0107;
        public static int polling_interval_1_minute = 0x7f0f0108;
        public static int polling_interval_30_minutes = 0x7f0f0109;
        public static int polling_interval_3_minutes = 0x7f0f010a;
        public static int polling_interval_5_minutes = 0x7f0f010b;
        public static int polling_interval_6_hours = 0x7f0f010c;
        public static int button_activate = 0x7f0f002e;
        public static int button_restore_pairing = 0x7f0f0034;
        public static int button_check_polling = 0x7f0f002f;
        public static int button_send_job = 0x7f0f0035;
        public static int automation_enabled = 0x7f0f001e;
        public static int button_clear = 0x7f0f0030;
        public static int button_clear_history = 0x7f0f0031;
        public static int button_complete_job = 0x7f0f0032;
        public static int button_export_diagnostics = 0x7f0f0033;
        public static int section_status = 0x7f0f011a;
        public static int section_history = 0x7f0f0118;
        public static int section_operational = 0x7f0f0119;
        public static int status_idle = 0x7f0f0128;
        public static int operational_entry_template = 0x7f0f00ec;
        public static int operational_last_poll_template = 0x7f0f00ef;
        public static int operational_next_check_template = 0x7f0f00f1;
        public static int operational_last_send_template = 0x7f0f00f0;
        public static int operational_last_license_sync_template = 0x7f0f00ee;
        public static int operational_last_error_template = 0x7f0f00ed;
        public static int operational_next_entry_template = 0x7f0f00f2;
        public static int operational_status_empty = 0x7f0f00f3;
        public static int operational_value_due_now = 0x7f0f00f4;
        public static int operational_value_no_error = 0x7f0f00f5;
        public static int operational_value_no_license_sync = 0x7f0f00f6;
        public static int operational_value_no_poll = 0x7f0f00f7;
        public static int operational_value_no_send = 0x7f0f00f8;
        public static int operational_value_not_scheduled = 0x7f0f00f9;
        public static int automation_hint = 0x7f0f001f;
        public static int history_empty = 0x7f0f0063;
        public static int diagnostics_share_title = 0x7f0f004e;
        public static int diagnostics_share_subject = 0x7f0f004d;
        public static int diagnostics_share_fallback_title = 0x7f0f004c;
        public static int diagnostics_support_email = 0x7f0f004f;
        public static int diagnostics_email_unavailable = 0x7f0f0049;
        public static int diagnostics_not_available = 0x7f0f004b;
        public static int diagnostics_none = 0x7f0f004a;
        public static int history_empty_filtered = 0x7f0f0064;
        public static int history_filter_all = 0x7f0f0065;
        public static int history_filter_jobs = 0x7f0f0067;
        public static int history_filter_issues = 0x7f0f0066;
        public static int history_label_pairing_ok = 0x7f0f0070;
        public static int history_label_pairing_fail = 0x7f0f006f;
        public static int history_label_license_sync_ok = 0x7f0f006e;
        public static int history_label_license_sync_fail = 0x7f0f006d;
        public static int history_label_job_send_failed = 0x7f0f006c;
        public static int history_label_job_partial = 0x7f0f0069;
        public static int history_label_job_completed = 0x7f0f0068;
        public static int history_label_job_received = 0x7f0f006a;
        public static int history_label_job_retry = 0x7f0f006b;
        public static int status_saved_config_available = 0x7f0f013c;
        public static int status_config_cleared = 0x7f0f0125;
        public static int status_history_cleared = 0x7f0f0127;
        public static int status_notification_permission_denied = 0x7f0f0135;
        public static int status_network_restored = 0x7f0f0132;
        public static int status_network_unavailable = 0x7f0f0133;
        public static int status_activating = 0x7f0f011d;
        public static int status_restoring_pairing = 0x7f0f013b;
        public static int status_pairing_restored = 0x7f0f0137;
        public static int status_pairing_restored_with_job = 0x7f0f0138;
        public static int status_pairing_restore_failed_template = 0x7f0f0136;
        public static int status_sms_permission_denied = 0x7f0f013e;
        public static int status_confirming_job = 0x7f0f0126;
        public static int status_polling_interval_updated_template = 0x7f0f0139;
        public static int status_no_pending_job = 0x7f0f0134;
        public static int status_auto_sending_job = 0x7f0f011e;
        public static int status_sending_job = 0x7f0f013d;
        public static int status_job_send_exception_template = 0x7f0f012c;
        public static int status_job_send_failed = 0x7f0f012d;
        public static int status_job_sent_local_only = 0x7f0f012f;
        public static int status_job_sent_and_closed = 0x7f0f012e;
        public static int status_job_partial_result_template = 0x7f0f012b;
        public static int status_job_sent_partial_and_closed_template = 0x7f0f0130;
        public static int status_job_sent_partial_local_only_template = 0x7f0f0131;
        public static int status_automation_enabled = 0x7f0f0120;
        public static int status_automation_waiting_permission = 0x7f0f0121;
        public static int status_automation_disabled = 0x7f0f011f;
        public static int notification_channel_name = 0x7f0f00da;
        public static int notification_channel_description = 0x7f0f00d9;
        public static int notification_title = 0x7f0f00eb;
        public static int notification_status_idle = 0x7f0f00e4;
        public static int notification_status_checking = 0x7f0f00dc;
        public static int notification_status_confirming = 0x7f0f00e1;
        public static int notification_status_sending = 0x7f0f00ea;
        public static int notification_status_job_ready_template = 0x7f0f00e5;
        public static int notification_status_send_failed_template = 0x7f0f00e9;
        public static int notification_status_network_unavailable = 0x7f0f00e7;
        public static int notification_status_network_restored = 0x7f0f00e6;
        public static int notification_status_permission_missing = 0x7f0f00e8;
        public static int notification_status_app_open = 0x7f0f00db;
        public static int notification_status_completed = 0x7f0f00dd;
        public static int notification_action_stop = 0x7f0f00d8;
        public static int current_job_empty = 0x7f0f0045;
        public static int current_job_ready_template = 0x7f0f0046;
        public static int current_job_sent_retry_template = 0x7f0f0047;
        public static int current_job_sent_template = 0x7f0f0048;
        public static int error_unavailable = 0x7f0f005b;
        public static int validation_domain_required = 0x7f0f0140;
        public static int validation_password_required = 0x7f0f0141;
        public static int automation_state_enabled = 0x7f0f0021;
        public static int automation_state_disabled = 0x7f0f0020;
        public static int polling_state_template = 0x7f0f0110;
        public static int polling_result_empty = 0x7f0f010f;
        public static int polling_checking = 0x7f0f0102;
        public static int polling_checking_auto = 0x7f0f0103;
        public static int polling_duplicate_pending_template = 0x7f0f0105;
        public static int polling_duplicate_completed_template = 0x7f0f0104;
        public static int status_job_completion_retry_template = 0x7f0f012a;
        public static int status_job_completion_retry_partial_template = 0x7f0f0129;
        public static int status_completion_retry_waiting_template = 0x7f0f0124;
        public static int status_completion_retry_waiting_partial_template = 0x7f0f0123;
        public static int notification_status_completion_waiting_template = 0x7f0f00e0;
        public static int notification_status_completion_waiting_partial_template = 0x7f0f00df;
        public static int notification_status_completed_partial_template = 0x7f0f00de;
        public static int notification_status_duplicate_pending_template = 0x7f0f00e3;
        public static int notification_status_duplicate_completed_template = 0x7f0f00e2;
        public static int dialog_cancel = 0x7f0f0050;
        public static int polling_requires_activation = 0x7f0f010e;
        public static int polling_after_activation_hint = 0x7f0f0101;
        public static int restore_requires_saved_config = 0x7f0f0111;
        public static int build_info_placeholder = 0x7f0f0028;
        public static int build_info_template = 0x7f0f0029;
        public static int build_type_debug = 0x7f0f002c;
        public static int build_type_release = 0x7f0f002d;
        public static int build_state_debug = 0x7f0f002a;
        public static int build_state_release = 0x7f0f002b;
        public static int status_release_production_only = 0x7f0f013a;
        public static int environment_production = 0x7f0f0055;
        public static int environment_staging = 0x7f0f0056;
        public static int environment_state_production = 0x7f0f0057;
        public static int environment_state_staging = 0x7f0f0058;
        public static int environment_default_production_hint = 0x7f0f0054;
        public static int merchant_domain_badge_template = 0x7f0f0099;
        public static int clear_config_confirm_title = 0x7f0f0042;
        public static int clear_config_confirm_message = 0x7f0f0041;
        public static int clear_config_confirm_action = 0x7f0f0040;
        public static int saved_config_template = 0x7f0f0113;
        public static int saved_config_empty = 0x7f0f0112;
        public static int duration_minutes_seconds_template = 0x7f0f0051;
        public static int duration_minutes_template = 0x7f0f0052;
        public static int duration_seconds_template = 0x7f0f0053;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_QuaveDor = 0x7f100274;
        private style() {
        }
    }
}
