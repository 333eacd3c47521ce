/*
 * Publishes a LazyStarter service with no level property and logs a timestamped warning when the
 * component becomes valid, marking that the lazy-start stage has begun.
 */
package com.ixvovik.vcore.lazy;

import com.ixvovik.itop.systemlog.api.Logger;
import com.ixvovik.itop.systemlog.api.LoggerFactory;
import com.ixvovik.vcore.beans.LazyStarter;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Validate;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 延迟启动的标记组件。<br/>
 * 以LazyStarter服务发布，生效时记录时间。
 */
@Provides
@Component
@Instantiate
public class LazyStartFlag implements LazyStarter {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public LazyStartFlag() {

    }

    @Validate
    private void onstart() {
        // The timestamp uses the same format as the completion message, so the two can be compared
        // in the log.
        logger.warn("[LazyStarter] onstart.. " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
    }

}
