package cc.dormerex.lib_app.screenshot;

/**
 * 抽象类
 */
abstract public class ScreenShotBase {

}
