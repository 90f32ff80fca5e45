// Stand-in for the SlidingMenu library's obfuscated open-listener interface.
package com.jeremyfeinstein.slidingmenu.lib;

public interface n extends SlidingMenu.OnOpenListener {}
