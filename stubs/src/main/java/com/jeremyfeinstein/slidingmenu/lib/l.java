// Stand-in for the SlidingMenu library's obfuscated close-listener interface.
package com.jeremyfeinstein.slidingmenu.lib;

public interface l extends SlidingMenu.OnCloseListener {}
