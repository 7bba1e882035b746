package com.twofortyfouram.locale.api;

public final class R {
	
	public static final class drawable {
		public static final int twofortyfouram_locale_ic_menu_dontsave = 0x7f0200c2;
		public static final int twofortyfouram_locale_ic_menu_help = 0x7f0200c3;
		public static final int twofortyfouram_locale_ic_menu_save = 0x7f0200c4;
	}
	
	public static final class id {
		public static final int twofortyfouram_locale_menu_dontsave = 0x7f0d0009;
		public static final int twofortyfouram_locale_menu_help = 0x7f0d000a;
		public static final int twofortyfouram_locale_menu_save = 0x7f0d000b;
	}

	public static final class integer {
		public static final int twofortyfouram_locale_maximum_blurb_length = 0x7f0a0000;
	}
	
	public static final class menu {
		public static final int twofortyfouram_locale_help_save_dontsave = 0x7f0e0000;
	}
	
	public static final class string {
		public final static int twofortyfouram_locale_breadcrumb_format;
		public final static int twofortyfouram_locale_breadcrumb_separator;
		
		public static final int twofortyfouram_locale_menu_dontsave = 0x7f06002a;
		public static final int twofortyfouram_locale_menu_help = 0x7f06002b;
		public static final int twofortyfouram_locale_menu_save = 0x7f06002c;

		static {
			twofortyfouram_locale_breadcrumb_format = 0x7f060028;
			twofortyfouram_locale_breadcrumb_separator = 0x7f060029;
		}
	}
	
	public static final class style
	{
		public static final int MotorolaListViewHackStyle = 0x7f0b008a;
		public static final int Theme_Locale_Dark = 0x7f0b001d;
		public static final int Theme_Locale_Dialog = 0x7f0b001e;
		public static final int Theme_Locale_Light = 0x7f0b001f;
	}
}
