package com.nortatra.newmandalascan;

@SuppressWarnings("unused")
public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int gray = 2131034216;
        public static int onpresslist = 2131035046;
        public static int yellow = 2131035071;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg = 2131165305;
        public static int bgpopup = 2131165306;
        public static int bgwindows = 2131165307;
        public static int blueicon = 2131165308;
        public static int buttonshape = 2131165317;
        public static int ic_launcher_background = 2131165358;
        public static int iconadd = 2131165368;
        public static int iconapp = 2131165369;
        public static int iconback = 2131165370;
        public static int iconcustomlib = 2131165371;
        public static int icondial = 2131165372;
        public static int iconemail = 2131165373;
        public static int iconenter = 2131165374;
        public static int iconlibrary = 2131165375;
        public static int iconpreset = 2131165376;
        public static int iconrefresh = 2131165377;
        public static int iconright = 2131165378;
        public static int iconsave = 2131165379;
        public static int iconscan = 2131165380;
        public static int iconscang = 2131165381;
        public static int iconsetting = 2131165382;
        public static int icontracker = 2131165383;
        public static int items = 2131165384;
        public static int listselecthilight = 2131165385;
        public static int loadingww = 2131165386;
        public static int mscannotice = 2131165409;
        public static int resized_icon = 2131165461;
        public static int scngifblue = 2131165462;
        public static int scngifgreen = 2131165463;
        public static int scngifred = 2131165464;
        public static int forlisticon = 2131165342;
        public static int heart = 2131165345;
        public static int star = 2131165465;
    }

    public static final class font {
        private font() {
        }

        public static int rubiklight = 2131230720;
        public static int rubikregular = 2131230721;
    }

    public static final class id {
        private id() {
        }

        public static int aveper = 2131296357;
        public static int element = 2131296256;
        public static int libnameshow = 2131296257;
        public static int libshow = 2131296258;
        public static int addfreq = 2131296327;
        public static int addnewbtn = 2131296328;
        public static int bleaddrv = 2131296363;
        public static int bledevices = 2131296364;
        public static int blenamev = 2131296365;
        public static int blueBarContainer = 2131296367;
        public static int blueBarView = 2131296368;
        public static int blueText = 2131296369;
        public static int btn_close_popup = 2131296376;
        public static int btn_upload_popup = 2131296377;
        public static int coheView = 2131296398;
        public static int cuslibView = 2131296416;
        public static int descriptiontxt = 2131296428;
        public static int emailbtn = 2131296460;
        public static int enterlist = 2131296466;
        public static int fab = 2131296472;
        public static int fabsetting = 2131296473;
        public static int gifImageView = 2131296493;
        public static int greenBarContainer = 2131296498;
        public static int greenBarView = 2131296499;
        public static int greenText = 2131296500;
        public static int heading = 2131296505;
        public static int headlay = 2131296506;
        public static int heart = 2131296507;
        public static int iconlist = 2131296522;
        public static int intepurt = 2131296532;
        public static int itemTitle = 2131296537;
        public static int item_checkbox = 2131296538;
        public static int item_text = 2131296539;
        public static int libnamess = 2131296550;
        public static int libTextView = 2131296549;
        public static int libno = 2131296551;
        public static int libraryView = 2131296552;
        public static int listnameshow = 2131296560;
        public static int list = 2131296557;
        public static int listview = 2131296561;
        public static int loadingGif = 2131296562;
        public static int loadingversion = 2131296563;
        public static int popup_scannotice = 2131296682;
        public static int prename = 2131296686;
        public static int presetnameshow = 2131296687;
        public static int predate = 2131296685;
        public static int popup_desitem = 2131296681;
        public static int redBarContainer = 2131296694;
        public static int redBarView = 2131296695;
        public static int redText = 2131296696;
        public static int refreshbtnbt = 2131296697;
        public static int returnbtn = 2131296700;
        public static int rootLayout = 2131296706;
        public static int star1 = 2131296763;
        public static int star2 = 2131296764;
        public static int scanbtn = 2131296715;
        public static int selectlistbtn = 2131296735;
        public static int savebtn = 2131296712;
        public static int star3 = 2131296765;
        public static int star4 = 2131296766;
        public static int timetrack = 2131296816;
        public static int toenterbtn = 2131296820;
        public static int star5 = 2131296767;
        public static int topicscan = 2131296826;
        public static int totalnumber = 2131296827;
        public static int whattopair = 2131296857;
        public static int textView = 2131296805;
        public static int sysScrollView = 2131296780;
        public static int heart_shadow = 2131296509;
        public static int heart_overlay = 2131296508;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_bluetoothsearch = 2131492892;
        public static int activity_customitem = 2131492864;
        public static int activity_libraryitem = 2131492865;
        public static int activity_custom = 2131492893;
        public static int activity_customcreate = 2131492894;
        public static int itemlistpopup_checkbox = 2131492927;
        public static int activity_library = 2131492895;
        public static int activity_librarylist = 2131492896;
        public static int activity_libraryresult = 2131492897;
        public static int activity_main = 2131492898;
        public static int activity_scanning = 2131492899;
        public static int activity_splashscreen = 2131492900;
        public static int activity_tracker = 2131492901;
        public static int item_dialogfreqdescription = 2131492920;
        public static int item_dialogloading = 2131492921;
        public static int item_scannotice = 2131492922;
        public static int itemlist_bluetoothsearch = 2131492923;
        public static int itemlist_iconfrequency = 2131492924;
        public static int itemlist_iconpreset = 2131492925;
        public static int itemlist_menu = 2131492926;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class raw {
        private raw() {
        }

        public static int succs = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int addselected = 2131820571;
        public static int firstone = 2131820544;
        public static int lastone = 2131820545;
        public static int app_name = 2131820575;
        public static int app_name2 = 2131820576;
        public static int arbics = 2131820578;
        public static int bluetoothenable = 2131820579;
        public static int cannotopenapkdownload = 2131820593;
        public static int changename = 2131820594;
        public static int checkapkdownload = 2131820598;
        public static int canc = 2131820592;
        public static int cnsim = 2131820602;
        public static int cntrd = 2131820603;
        public static int coherenceperiod = 2131820604;
        public static int coherencetracker = 2131820605;
        public static int coherencetrackerdes = 2131820606;
        public static int createpre = 2131820626;
        public static int cuslibrary = 2131820627;
        public static int cuslibrarydes = 2131820628;
        public static int delete = 2131820631;
        public static int deletepreset = 2131820632;
        public static int conf = 2131820625;
        public static int des = 2131820633;
        public static int downloadapk = 2131820634;
        public static int dutch = 2131820636;
        public static int editpreset = 2131820637;
        public static int english = 2131820638;
        public static int failtoconnectdevice = 2131820644;
        public static int french = 2131820645;
        public static int german = 2131820646;
        public static int librarydes = 2131820659;
        public static int hungarian = 2131820648;
        public static int ignore = 2131820650;
        public static int init = 2131820653;
        public static int japanese = 2131820655;
        public static int lang = 2131820656;
        public static int libdes = 2131820657;
        public static int library = 2131820658;
        public static int locationrequest = 2131820660;
        public static int newblues = 2131820835;
        public static int next = 2131820840;
        public static int nodes = 2131820841;
        public static int newitem = 2131820836;
        public static int newitemdes = 2131820837;
        public static int newitemhead = 2131820838;
        public static int newupdateavailable = 2131820839;
        public static int nopermission = 2131820842;
        public static int operationfail = 2131820844;
        public static int presetempty = 2131820850;
        public static int quality = 2131820851;
        public static int removeop = 2131820854;
        public static int reportemailtoc = 2131820856;
        public static int reportdate = 2131820855;
        public static int reportheadscn = 2131820857;
        public static int russian = 2131820858;
        public static int scanning = 2131820859;
        public static int select = 2131820864;
        public static int setting = 2131820866;
        public static int swipenotice = 2131820874;
        public static int thai = 2131820878;
        public static int timetracker = 2131820879;
        public static int turnon = 2131820883;
        public static int turnonmscan = 2131820884;
        public static int totalscan = 2131820882;
        public static int uploadbtn = 2131820886;
        public static int update = 2131820885;
        public static int version = 2131820887;
        public static int wait = 2131820888;
    }

    public static final class style {
        private style() {
        }

        public static int AlertDialogCustom = 2131886082;
        public static int AppTheme = 2131886092;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
