/*
 * Declares a JPush common service subclass that adds nothing to JCommonService.
 */
package cc.dormerex.lib_jg.push;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService{

}
