package com.zenbetro.game;

/**
 * Boolean resource IDs under type byte 0x04. The ID names a value that is read through the
 * resources at run time, never the value itself.
 */
public final class R$bool {
  public static final int abc_action_bar_embed_tabs = 0x7f040000;

  public static final int abc_config_actionMenuItemAllCaps = 0x7f040001;

  public static final int mtrl_btn_textappearance_all_caps = 0x7f040002;

  private R$bool() {}
}
