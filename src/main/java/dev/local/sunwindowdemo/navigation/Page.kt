/*
 * Enumerates the app's navigable pages. Each constant holds a fixed Chinese title string in title,
 * set when the constant is created.
 */
package dev.local.sunwindowdemo.navigation

enum class Page(val title: String) {
    Home("类原生补全计划"), Window("小窗设置"), Shade("通知与控制中心"), Barrage("弹幕通知"), BarrageHistory("弹幕记录"), Suggestions("快捷建议"), IconLayers("图标适配"), IconApp("图标设置"), Motion("加速度传感器控制"), EdgeTouch("边缘防误触"), Calls("来电拦截"), Records("拦截记录"), Gestures("手势与菜单"), Behavior("窗口与多任务"), Prevention("小窗触发限制"), Blocked("禁用应用"), About("关于"), Logs("诊断日志"), Licenses("开源许可"), Tools("开发者工具"), Diagnostics("小窗诊断与恢复"), IconDiagnostics("图标实验与诊断")
}
