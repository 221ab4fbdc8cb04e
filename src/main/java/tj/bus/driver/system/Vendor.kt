package tj.bus.driver.system

/** Производители, у которых свои настройки автозапуска. */
enum class Vendor { XIAOMI, SAMSUNG, HUAWEI, TRANSSION, OTHER }
