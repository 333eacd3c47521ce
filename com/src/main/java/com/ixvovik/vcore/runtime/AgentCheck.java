/*
 * Compares the agent id given as a "-Dpinpoint.agentId=" argument with the one from
 * AgentIdTool.getAgentId(), and exits with status 1 if they differ or 0 if they match; with no
 * arguments it always exits 0.
 */
package com.ixvovik.vcore.runtime;

import com.ixvovik.vcore.runtime.util.AgentIdTool;

/**
 * 要校验的内容
 * 1.agentId
 */
public class AgentCheck {

    public static void main(String[] args) {

        System.setProperty("java.net.preferIPv4Stack", "true");

        //如果有参数才校验
        if (args != null && args.length > 0) {
            // Stays empty when no argument has the prefix, so the comparison below then uses an
            // empty id.
            String agentId = "";
            for (String param : args) {
                param = param.trim();
                if (param.startsWith("-Dpinpoint.agentId=")) {
                    agentId = param.substring("-Dpinpoint.agentId=".length());
                    // Only the first matching argument counts; arguments are trimmed before the
                    // prefix test.
                    break;
                }
            }

            String agentIdGen = AgentIdTool.getAgentId();

            if (!agentId.equals(agentIdGen)) {
                System.out.println("agentId校验失败，忽略启动监控，请到监控模块重新配置后启用监控。agentId=" + agentId + ",agentIdGen=" + agentIdGen);
                System.exit(1);
            }
        }
        System.exit(0);
    }
}
