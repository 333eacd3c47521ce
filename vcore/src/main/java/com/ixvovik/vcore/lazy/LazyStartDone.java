/*
 * Creates a single component at startup whose validation callback logs, at warn level, that
 * framework startup has finished, with a millisecond timestamp.
 */
package com.ixvovik.vcore.lazy;

import com.ixvovik.itop.systemlog.api.Logger;
import com.ixvovik.itop.systemlog.api.LoggerFactory;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Validate;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 启动完成组件。<br/>
 * 组件生效时记录框架启动完成的时间。
 */
@Component
@Instantiate
public class LazyStartDone {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public LazyStartDone() {

    }

    @Validate
    private void onstart() {
        // Warn level is used so the message appears even when lower levels are filtered out.
        logger.warn("[V3Framework] 启动完成。  "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date()));
    }

}
