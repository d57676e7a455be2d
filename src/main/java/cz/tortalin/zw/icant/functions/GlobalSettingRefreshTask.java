/*
 * Reloads the shared GlobalSetting bean by calling its init() on a schedule, so code that reads
 * settings, such as SecurityFunction, sees changes. fixedDelay starts each run 60 seconds after
 * the previous one finishes.
 */
package cz.tortalin.zw.icant.functions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import universalrouter.comm.GlobalSetting;

@Component
@EnableScheduling
public class GlobalSettingRefreshTask {

    private static final Log log = LogFactory.getLog(GlobalSettingRefreshTask.class);

    @Autowired
    GlobalSetting gs;

    @Scheduled(fixedDelay = 60000)
    public void refreshGlobalSetting() {
        gs.init();
        log.debug("Aktualizuji globální nastavení aplikace.");
    }
}
