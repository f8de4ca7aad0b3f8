package com.example.chessapp;

/** Android resource mapping. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int board_wood = 0x7f040006;
        public static int board_marble = 0x7f040004;
        public static int board_metal = 0x7f040005;
        public static int board_green = 0x7f040002;
        public static int board_blue = 0x7f040001;
        public static int board_leather = 0x7f040003;
        public static int ic_default_avatar = 0x7f04000e;
        public static int ic_sparkle = 0x7f040017;
        public static int ic_trophy = 0x7f040019;
        public static int piece_white_king = 0x7f04002e;
        public static int piece_white_queen = 0x7f040031;
        public static int piece_white_rook = 0x7f040032;
        public static int piece_white_bishop = 0x7f04002d;
        public static int piece_white_knight = 0x7f04002f;
        public static int piece_white_pawn = 0x7f040030;
        public static int piece_black_king = 0x7f040028;
        public static int piece_black_queen = 0x7f04002b;
        public static int piece_black_rook = 0x7f04002c;
        public static int piece_black_bishop = 0x7f040027;
        public static int piece_black_knight = 0x7f040029;
        public static int piece_black_pawn = 0x7f04002a;
        public static int ic_play = 0x7f040014;
        public static int ic_repo = 0x7f040016;
        public static int ic_chart = 0x7f04000d;
        public static int ic_home = 0x7f040011;
        public static int ic_friends = 0x7f04000f;
        public static int ic_info = 0x7f040012;
        public static int ic_launcher_foreground = 0x7f040013;
        public static int bg_chess_wood = 0x7f040000;
        public static int ic_globe = 0x7f040010;
        public static int ic_streak = 0x7f040018;
        public static int ic_puzzle = 0x7f040015;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0d0001;
        public static int data_extraction_rules   = 0x7f0d0000;

        private xml() {}
    }

    public static final class raw {
        public static int sfx_move      = 0x7f090001;
        public static int sfx_capture   = 0x7f090000;
        public static int sfx_select    = 0x7f090002;
        public static int snd_move        = 0x7f09000c;
        public static int snd_capture     = 0x7f090003;
        public static int snd_castle      = 0x7f090004;
        public static int snd_promote     = 0x7f09000d;
        public static int snd_check       = 0x7f090005;
        public static int snd_checkmate   = 0x7f090006;
        public static int snd_draw        = 0x7f090009;
        public static int snd_game_start  = 0x7f09000a;
        public static int snd_clock_tick  = 0x7f090007;
        public static int snd_tap         = 0x7f09000e;
        public static int snd_illegal     = 0x7f09000b;
        public static int snd_defeat      = 0x7f090008;

        private raw() {}
    }

    public static final class string {
        public static int app_title = 0x7f0a001e;

        public static int nearby_title = 0x7f0a00c3;
        public static int lan_label = 0x7f0a006f;
        public static int lan_hint = 0x7f0a006e;
        public static int lan_manual_label = 0x7f0a0071;
        public static int lan_manual_hint = 0x7f0a0070;
        public static int bluetooth_hint = 0x7f0a002a;
        public static int ai_thinking = 0x7f0a001a;
        public static int join_game = 0x7f0a006c;
        public static int searching_devices = 0x7f0a00f5;
        public static int connection_lost = 0x7f0a0042;
        public static int connecting_to_opponent = 0x7f0a0040;

        public static int draw_repetition = 0x7f0a0059;
        public static int draw_50_moves = 0x7f0a0053;
        public static int draw_material = 0x7f0a0055;

        public static int settings_radio = 0x7f0a00f8;
        public static int settings_radio_subtitle = 0x7f0a00fb;
        public static int settings_radio_connecting = 0x7f0a00f9;
        public static int settings_radio_error = 0x7f0a00fa;
        public static int settings_sfx = 0x7f0a00fd;
        public static int settings_sfx_subtitle = 0x7f0a00fe;
        public static int settings_repo_title = 0x7f0a00fc;
        public static int settings_description = 0x7f0a00f7;
        public static int settings_version = 0x7f0a00ff;
        public static int devices_nearby = 0x7f0a004a;

        public static int nav_home  = 0x7f0a00c0;
        public static int nav_friends = 0x7f0a00bf;
        public static int nav_about = 0x7f0a00be;

        public static int play_section   = 0x7f0a00d3;
        public static int about_section  = 0x7f0a0000;

        public static int quick_game_title = 0x7f0a00e6;
        public static int quick_game_subtitle = 0x7f0a00e5;
        public static int continue_game_title = 0x7f0a0045;
        public static int continue_game_subtitle = 0x7f0a0044;
        public static int mode_ai_title = 0x7f0a00bb;
        public static int mode_ai_subtitle = 0x7f0a00ba;
        public static int mode_online_title = 0x7f0a00bd;
        public static int mode_online_subtitle = 0x7f0a00bc;

        public static int vsai_title            = 0x7f0a0125;
        public static int difficulty_label      = 0x7f0a0050;
        public static int difficulty_easy       = 0x7f0a004d;
        public static int difficulty_medium     = 0x7f0a0051;
        public static int difficulty_hard       = 0x7f0a004f;

        public static int your_color      = 0x7f0a012a;

        public static int vsplayer_title        = 0x7f0a0129;
        public static int vsplayer_question     = 0x7f0a0127;
        public static int vsplayer_same_device  = 0x7f0a0128;
        public static int vsplayer_nearby       = 0x7f0a0126;

        public static int start_game = 0x7f0a0106;

        public static int check_indicator    = 0x7f0a003a;

        public static int promotion_title = 0x7f0a00d4;

        public static int resign          = 0x7f0a00f3;
        public static int draw_agreement  = 0x7f0a0054;
        public static int draw_offer_received_text  = 0x7f0a0056;
        public static int back_to_menu    = 0x7f0a0028;
        public static int back_to_menu_short = 0x7f0a0029;
        public static int play_again      = 0x7f0a00d2;

        public static int nearby_label       = 0x7f0a00c2;
        public static int need_permission_hint = 0x7f0a00c4;

        public static int rematch_accept        = 0x7f0a00ec;
        public static int rematch_decline       = 0x7f0a00ed;

        public static int opponent_left_title   = 0x7f0a00c8;
        public static int opponent_left_text    = 0x7f0a00c7;

        public static int back = 0x7f0a0027;

        public static int game_over_title = 0x7f0a0063;

        public static int permissions_card_title   = 0x7f0a00d1;
        public static int permissions_card_ok      = 0x7f0a00d0;
        public static int permissions_card_blocked = 0x7f0a00cf;
        public static int grant_access             = 0x7f0a0064;

        public static int bt_permission_title = 0x7f0a002c;
        public static int bt_permission_text  = 0x7f0a002b;
        public static int mesh_permission_title = 0x7f0a00b7;
        public static int mesh_permission_text  = 0x7f0a00b6;

        public static int permission_allow   = 0x7f0a00cd;
        public static int permission_not_now = 0x7f0a00ce;

        public static int perm_nearby_title = 0x7f0a00cc;
        public static int perm_nearby_text  = 0x7f0a00cb;
        public static int perm_grant        = 0x7f0a00ca;
        public static int lan_waiting_address = 0x7f0a0072;
        public static int lan_address_pending = 0x7f0a006d;

        public static int time_control_label  = 0x7f0a011b;
        public static int time_no_limit       = 0x7f0a011c;
        public static int your_turn           = 0x7f0a012b;

        public static int turn_white     = 0x7f0a0124;
        public static int turn_black     = 0x7f0a0123;

        public static int connection_failed  = 0x7f0a0041;
        public static int create_game_wait   = 0x7f0a0046;
        public static int discovery_disabled_hint = 0x7f0a0052;

        public static int requirements_blocked = 0x7f0a00f2;

        public static int checkmate_winner = 0x7f0a003b;
        public static int stalemate = 0x7f0a0105;
        public static int resignation_winner = 0x7f0a00f4;
        public static int timeout_winner = 0x7f0a011d;
        public static int opponent_turn = 0x7f0a00c9;
        public static int draw_offer_received_title = 0x7f0a0057;

        public static int draw_offer_waiting         = 0x7f0a0058;
        public static int accept                     = 0x7f0a0001;
        public static int decline                    = 0x7f0a0047;
        public static int offer_draw                 = 0x7f0a00c6;

        public static int rematch_offer_title        = 0x7f0a00f0;
        public static int rematch_offer_text         = 0x7f0a00ef;
        public static int rematch_waiting            = 0x7f0a00f1;
        public static int rematch_offer              = 0x7f0a00ee;

        public static int color_white = 0x7f0a003f;
        public static int color_black = 0x7f0a003e;
        public static int mesh_via_bluetooth = 0x7f0a00b8;
        public static int mesh_via_wifi      = 0x7f0a00b9;
        public static int connection_method  = 0x7f0a0043;

        public static int greeting_morning        = 0x7f0a0067;
        public static int greeting_afternoon      = 0x7f0a0065;
        public static int greeting_evening        = 0x7f0a0066;
        public static int greeting_night          = 0x7f0a0068;
        public static int greeting_ready          = 0x7f0a0069;
        public static int puzzles_title           = 0x7f0a00e4;
        public static int puzzles_subtitle        = 0x7f0a00e3;
        public static int puzzle_start            = 0x7f0a00e0;
        public static int puzzle_restart          = 0x7f0a00db;
        public static int puzzle_hint             = 0x7f0a00d7;
        public static int puzzle_show_solution    = 0x7f0a00dc;
        public static int puzzle_next             = 0x7f0a00d8;
        public static int puzzle_press_start      = 0x7f0a00d9;
        public static int puzzle_wrong_move       = 0x7f0a00e2;
        public static int puzzle_solution_prefix  = 0x7f0a00dd;
        public static int puzzle_solution_unavailable = 0x7f0a00de;
        public static int puzzle_find_best_white  = 0x7f0a00d6;
        public static int puzzle_find_best_black  = 0x7f0a00d5;
        public static int puzzle_solved           = 0x7f0a00df;
        public static int puzzle_rating           = 0x7f0a00da;
        public static int puzzle_title_fallback   = 0x7f0a00e1;

        public static int difficulty_expert       = 0x7f0a004e;
        public static int skill_novice            = 0x7f0a0102;
        public static int skill_amateur           = 0x7f0a0100;
        public static int skill_pro               = 0x7f0a0103;
        public static int skill_master            = 0x7f0a0101;

        public static int appearance_title        = 0x7f0a0026;
        public static int appearance_subtitle     = 0x7f0a0025;
        public static int appearance_board_theme  = 0x7f0a001f;
        public static int appearance_image_pieces = 0x7f0a0022;
        public static int appearance_image_pieces_hint = 0x7f0a0023;
        public static int appearance_coordinates  = 0x7f0a0020;
        public static int appearance_coordinates_hint = 0x7f0a0021;
        public static int appearance_restart_hint = 0x7f0a0024;
        public static int local_play_board_orientation = 0x7f0a0073;
        public static int chat_button             = 0x7f0a0034;
        public static int chat_title              = 0x7f0a0039;
        public static int chat_input_hint         = 0x7f0a0037;
        public static int chat_close              = 0x7f0a0035;
        public static int chat_empty              = 0x7f0a0036;
        public static int chat_sending_image      = 0x7f0a0038;
        public static int stats_title             = 0x7f0a0116;
        public static int stats_short_games       = 0x7f0a0113;
        public static int stats_short_wins        = 0x7f0a0115;
        public static int stats_short_rate        = 0x7f0a0114;
        public static int stats_graph_caption     = 0x7f0a010d;
        public static int stats_dialog_title      = 0x7f0a010b;
        public static int stats_dialog_summary    = 0x7f0a010a;
        public static int stats_min               = 0x7f0a010f;
        public static int stats_max               = 0x7f0a010e;
        public static int stats_now               = 0x7f0a0112;
        public static int stats_empty_hint        = 0x7f0a010c;
        public static int stats_no_games          = 0x7f0a0110;
        public static int stats_no_games_subtitle = 0x7f0a0111;

        public static int friends_title        = 0x7f0a0062;
        public static int friends_choose_transport = 0x7f0a005b;
        public static int friends_online       = 0x7f0a0060;
        public static int friends_offline      = 0x7f0a005f;
        public static int friends_elo_value    = 0x7f0a005c;
        public static int friends_empty_title  = 0x7f0a005e;
        public static int friends_empty_hint   = 0x7f0a005d;
        public static int friends_refresh      = 0x7f0a0061;
        public static int account_cancel = 0x7f0a0002;

        public static int account_copy_fingerprint = 0x7f0a0005;

        /* Identity profile (account / peer info dialogs). */
        public static int account_title = 0x7f0a0017;
        public static int account_name = 0x7f0a000d;
        public static int account_edit_profile = 0x7f0a0006;
        public static int account_reset_avatar = 0x7f0a0012;
        public static int account_confirm = 0x7f0a0004;
        public static int account_level_dialog_title = 0x7f0a000c;
        public static int account_choose_level = 0x7f0a0003;
        public static int account_fingerprint = 0x7f0a0008;
        public static int account_fingerprint_explain = 0x7f0a0009;
        public static int account_trusted_keys_title = 0x7f0a0019;
        public static int account_trusted_keys_hint = 0x7f0a0018;
        public static int account_forget_keys = 0x7f0a000a;
        public static int account_forget_keys_confirm = 0x7f0a000b;

        public static int trust_unverified = 0x7f0a0122;
        public static int trust_impersonation = 0x7f0a0121;
        public static int trust_first_meeting = 0x7f0a0120;

        public static int account_section_profile = 0x7f0a0014;
        public static int account_section_rating = 0x7f0a0015;

        public static int account_elo_inline = 0x7f0a0007;

        public static int account_rating_caption = 0x7f0a000e;
        public static int account_rating_elo_label = 0x7f0a000f;
        public static int account_rating_hint = 0x7f0a0010;
        public static int account_rating_scope = 0x7f0a0011;

        public static int account_section_security = 0x7f0a0016;
        public static int account_section_other_players = 0x7f0a0013;

        public static int rating_gate_title = 0x7f0a00eb;
        public static int rating_gate_text = 0x7f0a00ea;
        public static int rating_gate_open = 0x7f0a00e9;

        public static int diag_last_reason = 0x7f0a004c;
        public static int diag_copy_log = 0x7f0a004b;

        public static int account_forget_keys_body = 0x7f0a012c;
        public static int account_save = 0x7f0a012d;
        public static int account_set_level = 0x7f0a012e;
        public static int chat = 0x7f0a012f;
        public static int exit = 0x7f0a0130;
        public static int grant_button = 0x7f0a0131;
        public static int offer_rematch = 0x7f0a0132;
        public static int rematch = 0x7f0a0133;

        private string() {}
    }
}
