package com.sellelio.camera;

/**
 * Static integer constants referencing resources defined in XML.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int rn_black = 2131034882;
        public static int rn_primary = 2131034883;
        public static int white = 2131034896;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_settings = 2131165357;
        public static int ic_switch_camera = 2131165358;
        public static int rec_dot = 2131165431;
        public static int rn_logo = 2131165432;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomBlock = 2131230809;
        public static int btnFileDelete = 2131230811;
        public static int btnFilePlay = 2131230812;
        public static int btnFileUpload = 2131230813;
        public static int btnGallery = 2131230814;
        public static int btnGalleryBack = 2131230815;
        public static int btnLog = 2131230816;
        public static int btnPlayPause = 2131230817;
        public static int btnPreviewClose = 2131230818;
        public static int btnPreviewDelete = 2131230819;
        public static int btnPreviewUpload = 2131230820;
        public static int btnRecord = 2131230821;
        public static int btnSettings = 2131230822;
        public static int btnSnap = 2131230823;
        public static int btnSos = 2131230824;
        public static int btnSwitchCamera = 2131230825;
        public static int cameraPreview = 2131230827;
        public static int galleryHeader = 2131230919;
        public static int ivLogo = 2131230946;
        public static int photoView = 2131231063;
        public static int previewPanel = 2131231068;
        public static int previewProgress = 2131231069;
        public static int recDot = 2131231074;
        public static int rvGallery = 2131231084;
        public static int seekBar = 2131231105;
        public static int surfaceView = 2131231141;
        public static int topHeader = 2131231178;
        public static int tvAppName = 2131231189;
        public static int tvBattery = 2131231190;
        public static int tvButtonHint = 2131231191;
        public static int tvCamId = 2131231192;
        public static int tvEnrollStatus = 2131231193;
        public static int tvFileMeta = 2131231194;
        public static int tvFileName = 2131231195;
        public static int tvFileType = 2131231196;
        public static int tvGalleryCount = 2131231197;
        public static int tvGalleryEmpty = 2131231198;
        public static int tvGps = 2131231199;
        public static int tvHeartbeat = 2131231200;
        public static int tvPlayTime = 2131231201;
        public static int tvPolicy = 2131231202;
        public static int tvPoweredBy = 2131231203;
        public static int tvPreviewTitle = 2131231204;
        public static int tvSignal = 2131231205;
        public static int tvStatus = 2131231206;
        public static int tvStorage = 2131231207;
        public static int tvSubtitle = 2131231208;
        public static int tvTimer = 2131231209;
        public static int tvUpload = 2131231210;
        public static int tvVersion = 2131231211;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_enrollment = 2131427356;
        public static int activity_gallery = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_splash = 2131427359;
        public static int item_gallery = 2131427378;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ptt_chirp = 2131689472;
        public static int sellelio_ca = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int btn_record_start = 2131755045;
        public static int btn_record_stop = 2131755046;
        public static int channel_name = 2131755054;
        public static int dispatch_connected = 2131755078;
        public static int dispatch_disconnected = 2131755079;
        public static int enrollment_failed = 2131755080;
        public static int enrollment_in_progress = 2131755081;
        public static int enrollment_scanning = 2131755082;
        public static int enrollment_success = 2131755083;
        public static int label_settings = 2131755092;
        public static int notification_buffering = 2131755202;
        public static int notification_recording = 2131755203;
        public static int sos_sent = 2131755215;
        public static int status_idle = 2131755217;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SelleLioCamera = 2131821169;
        public static int Theme_SelleLioCamera_Splash = 2131821170;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {
        }
    }
}
