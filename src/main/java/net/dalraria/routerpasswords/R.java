package net.dalraria.routerpasswords;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_add=0x7f020000;
        public static final int ic_menu_info_details=0x7f020001;
        public static final int ic_menu_refresh=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int my_featured=0x7f020004;
        public static final int notepad=0x7f020005;
        public static final int star=0x7f020006;
        public static final int tag=0x7f020007;
    }
    public static final class id {
        public static final int about=0x7f060028;
        public static final int addRouter=0x7f060026;
        public static final int chkSubmitOnline=0x7f060016;
        public static final int chkUpdates=0x7f060027;
        public static final int inputBrand=0x7f060003;
        public static final int inputExtra=0x7f060012;
        public static final int inputModel=0x7f060006;
        public static final int inputPassword=0x7f06000c;
        public static final int inputProtocol=0x7f06000f;
        public static final int inputUsername=0x7f060009;
        public static final int inputYourName=0x7f060015;
        public static final int itemLayout=0x7f060017;
        public static final int lstRouters=0x7f060024;
        public static final int maintable=0x7f060018;
        public static final int parent1=0x7f060001;
        public static final int parent2=0x7f060004;
        public static final int parent3=0x7f060007;
        public static final int parent4=0x7f06000a;
        public static final int parent5=0x7f06000d;
        public static final int parent6=0x7f060010;
        public static final int parent7=0x7f060013;
        public static final int parentLayouts=0x7f060000;
        public static final int rowBrand=0x7f060019;
        public static final int rowExtra=0x7f060021;
        public static final int rowModel=0x7f06001b;
        public static final int rowUsername=0x7f06001d;
        public static final int statusBar=0x7f060025;
        public static final int txtBrand=0x7f060002;
        public static final int txtBrandTitle=0x7f06001a;
        public static final int txtExtra=0x7f060011;
        public static final int txtExtraTitle=0x7f060022;
        public static final int txtModel=0x7f060005;
        public static final int txtModelTitle=0x7f06001c;
        public static final int txtPassword=0x7f06000b;
        public static final int txtPasswordTitle=0x7f06001f;
        public static final int txtProtocol=0x7f06000e;
        public static final int txtProtocolTitle=0x7f060020;
        public static final int txtRouter=0x7f060023;
        public static final int txtUsername=0x7f060008;
        public static final int txtUsernameTitle=0x7f06001e;
        public static final int txtYourName=0x7f060014;
    }
    public static final class layout {
        public static final int add_routers=0x7f030000;
        public static final int dummy=0x7f030001;
        public static final int item=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class menu {
        public static final int app_menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
