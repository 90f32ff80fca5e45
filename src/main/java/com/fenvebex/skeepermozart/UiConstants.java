package com.fenvebex.skeepermozart;

import android.util.DisplayMetrics;

/**
 * global constants (리소스 대용 관리용)
 */
@SuppressWarnings("UnusedDeclaration")
public final class UiConstants {

    //reference values
    private static final float reference_width = 1080;
    /**
     * With reference_width, this is the 1080 x 1920 design size that scaleX and scaleY are
     * measured against.
     */
    private static final float reference_height = 1920;

    /**
     * These stay 0 until setScreenMetrics is called, so any size computed from them earlier is 0.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float density = 0;

    public static float scaleX = 0;
    public static float scaleY = 0;

    /**
     * Sliding menu layout id
     */
    public static final int[] menuLayoutIds = new int[]{
            R.id.ll_menu_item_profile,        //Profile menu
            R.id.ll_menu_item_measure,        //Measur menu
            R.id.ll_menu_item_history,        //History menu
            R.id.ll_menu_item_guide,        //Guide menu
            R.id.ll_menu_item_setting        //Setting menu
    };

    /**
     * Parallel to menuLayoutIds: entry i is the text inside menu layout i, so add, remove or
     * reorder both together.
     */
    public static final int[] menuTextIds = new int[]{
            R.id.tv_menu_item_profile,        //Profile menu
            R.id.tv_menu_item_measure,        //Measur menu
            R.id.tv_menu_item_history,        //History menu
            R.id.tv_menu_item_guide,        //Guide menu
            R.id.tv_menu_item_setting        //Setting menu

    };

    /**
     * The radio, text and layout condition arrays and the history and reservation button arrays
     * are parallel with eight entries; the same index means the same condition in each.
     */
    public static final int[] conditionRadioIds = new int[]{
            R.id.rb_cdbtn_general,    //일반
            R.id.rb_cdbtn_onwakingup,    //기상
            R.id.rb_cdbtn_whentired,    //피곤
            R.id.rb_cdbtn_whenhungry,    //공복
            R.id.rb_cdbtn_afterdrinking,    //음주
            R.id.rb_cdbtn_afterlightexercise,    //경운동
            R.id.rb_cdbtn_afterhardexercise,    //과격운동
            R.id.rb_cdbtn_whenunwell,    //몸이 안좋을

    };

    public static final int[] conditionTextIds = new int[]{
            R.id.tv_cdtext_general,    //일반
            R.id.tv_cdtext_onwakingup,    //기상
            R.id.tv_cdtext_whentired,    //피곤
            R.id.tv_cdtext_whenhungry,    //공복
            R.id.tv_cdtext_afterdrinking,    //음주
            R.id.tv_cdtext_afterlightexercise,    //경운동
            R.id.tv_cdtext_afterhardexercise,    //과격운동
            R.id.tv_cdtext_whenunwell,    //몸이 안좋을

    };

    public static final int[] conditionLayoutIds = new int[]{
            R.id.rl_condition_01,    //일반
            R.id.rl_condition_02,    //기상
            R.id.rl_condition_03,    //피곤
            R.id.rl_condition_04,    //공복
            R.id.rl_condition_05,    //음주
            R.id.rl_condition_06,    //경운동
            R.id.rl_condition_07,    //과격운동
            R.id.rl_condition_08,    //몸이 안좋을

    };

    /**
     * 이력 조회 상태와 조건번호 매칭 목록
     */
    public static final int[] historyConditionButtonIds = new int[]{
            R.id.ib_history_cond_general,    //일반
            R.id.ib_history_cond_wakingup,    //기상
            R.id.ib_history_cond_whentired,    //피곤
            R.id.ib_history_cond_whenhungry,    //공복
            R.id.ib_history_cond_afterdrinking,    //음주
            R.id.ib_history_cond_afterlightexer,    //경운동
            R.id.ib_history_cond_afterhardexer,    //과격운동
            R.id.ib_history_cond_whenunwell,    //몸이 안좋을

    };

    /**
     * 예약측정 상태와 조건번호 매칭 목록
     */
    public static final int[] reservationConditionButtonIds = new int[]{
            R.id.ib_resa_cond_general,    //일반
            R.id.ib_resa_cond_wakingup,    //기상
            R.id.ib_resa_cond_whentired,    //피곤
            R.id.ib_resa_cond_whenhungry,    //공복
            R.id.ib_resa_cond_afterdrinking,    //음주
            R.id.ib_resa_cond_afterlightexer,    //경운동
            R.id.ib_resa_cond_afterhardexer,    //과격운동
            R.id.ib_resa_cond_whenunwell,    //몸이 안좋을

    };

    /**
     * 각 mode 선택 layout id array
     */
    public static final int[] modeLayoutIds = new int[]{
            R.id.rl_sel_mode_man,    //성인모드
            R.id.rl_sel_mode_woman,    //임산부 모드
            R.id.rl_sel_mode_baby,    //아기 모드
            R.id.rl_sel_mode_animal,    //동물 모드
    };

    /**
     * 각 mode 선택 burron id array
     */
    public static final int[] modeButtonIds = new int[]{
            R.id.ib_sel_mode_man,    //성인모드
            R.id.ib_sel_mode_woman,    //임산부 모드
            R.id.ib_sel_mode_baby,    //아기 모드
            R.id.ib_sel_mode_animal,    //동물 모드
    };

    /**
     * 각 mode 선택 text id array
     */
    public static final int[] modeTextIds = new int[]{
            R.id.tv_sel_mode_man,    //성인모드
            R.id.tv_sel_mode_woman,    //임산부 모드
            R.id.tv_sel_mode_baby,    //아기 모드
            R.id.tv_sel_mode_animal,    //동물 모드
    };

    /**
     * 이력 조회 액션 select id array
     */
    public static final int[] historySelectIds = new int[]{
            R.id.tv_history_sel_day,    //일별 조회
            R.id.tv_hsitory_sel_month,    //월별 조회
            R.id.tv_history_sel_year
            //년별 조회
    };

    /**
     * 예약측정 액션 select id array
     */
    public static final int[] reservationSelectIds = new int[]{
            R.id.tv_resa_sel_diag,    //문진
            R.id.tv_resa_sel_stat,    //통계
            R.id.tv_resa_sel_graph,    //그래프
    };

    /**
     * 가이드 액션 select id array
     */
    public static final int[] guideSelectIds = new int[]{
            R.id.tv_guide_sel_mozart,    //모차르트 측정 안내
            R.id.tv_guide_sel_bluetooth,    //블루투스 연결 안내
    };

    /**
     * mode 별 배경 색상
     */
    public static int colorForMode(int mode) {
        // Mode 2 and mode 3 get their own colors; every other mode, including unknown values, gets
        // the default 0xFFC0DD76 that the title and menu also use.
        int color = 0xFFC0DD76;
        switch (mode) {
            case 2:
                color = 0xFFF6ACAB;
                break;
            case 3:
                color = 0xFF87D4E4;
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * for screen adjustment
     *
     * @param metrics Display metrics which obtain from outside scope
     */
    public static void setScreenMetrics(DisplayMetrics metrics) {
        // Must run before scaleX or scaleY is read; width and height are raw pixels and density is
        // stored unchanged.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;

        // Ratio of actual to design size: a 720 x 1280 screen gives 720 / 1080 = 0.667 and 1280 /
        // 1920 = 0.667, and a 1440 wide screen gives 1.333.
        scaleX = (float) screenWidth / reference_width;
        scaleY = (float) metrics.heightPixels / reference_height;
    }
}
