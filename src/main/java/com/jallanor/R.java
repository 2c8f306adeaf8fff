package com.jallanor;

public final class R {
    public static final class attr {
        public static final int adj_background=0x7f010006;
        public static final int adj_icon=0x7f010002;
        public static final int adj_summary_color=0x7f010005;
        public static final int adj_summary_text=0x7f010001;
        public static final int adj_theme=0x7f010003;
        public static final int adj_title_color=0x7f010004;
        public static final int adj_title_text=0x7f010000;
        public static final int dialog_background=0x7f010007;
        public static final int dialog_theme=0x7f010008;
    }
    public static final class id {
        public static final int adj_icon=0x7f08000d;
        public static final int adjustment_contanier=0x7f08000c;
        public static final int adjustment_main=0x7f08000b;
        public static final int cancel=0x7f08006a;
        public static final int content_container=0x7f080069;
        public static final int date=0x7f080021;
        public static final int main_container=0x7f080068;
        public static final int ok=0x7f08006b;
        public static final int summary=0x7f08000f;
        public static final int text=0x7f08001f;
        public static final int time=0x7f080017;
        public static final int title=0x7f08000e;
    }
    public static final class layout {
        public static final int adjustment=0x7f030000;
        public static final int date_time_picker=0x7f030004;
        public static final int single_list_item=0x7f030015;
        public static final int template_dialog=0x7f030017;
    }
    public static final class drawable {
        public static final int forward=0x7f020028;
        public static final int ic_launcher=0x7f020035;
    }
    public static final class string {
        public static final int app_name=0x7f040020;
        public static final int no_image=0x7f04008e;
    }
    public static final class styleable {
        /** Attributes that can be used with a Adjustment.
           @see #Adjustment_adj_background
           @see #Adjustment_adj_icon
           @see #Adjustment_adj_summary_color
           @see #Adjustment_adj_summary_text
           @see #Adjustment_adj_theme
           @see #Adjustment_adj_title_color
           @see #Adjustment_adj_title_text
         */
        public static final int[] Adjustment = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int Adjustment_adj_background = 6;
        public static final int Adjustment_adj_icon = 2;
        public static final int Adjustment_adj_summary_color = 5;
        public static final int Adjustment_adj_summary_text = 1;
        public static final int Adjustment_adj_theme = 3;
        public static final int Adjustment_adj_title_color = 4;
        public static final int Adjustment_adj_title_text = 0;
        /** Attributes that can be used with a DateTimePicker.
           @see #DateTimePicker_dialog_background
           @see #DateTimePicker_dialog_theme
         */
        public static final int[] DateTimePicker = {
            0x7f010007, 0x7f010008
        };
        public static final int DateTimePicker_dialog_background = 0;
        public static final int DateTimePicker_dialog_theme = 1;
    };
}
