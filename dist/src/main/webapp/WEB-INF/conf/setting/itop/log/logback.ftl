<?xml version="1.0" encoding="UTF-8"?>
<configuration>
    <conversionRule conversionWord="ip" converterClass="com.ixvovik.itop.systemlog.appenders.IPConverter"/>
    <conversionRule conversionWord="tid" converterClass="com.ixvovik.itop.systemlog.appenders.ThreadIdConverter"/>

    <property name="PATTERN" value="%d{yyyy-MM-dd HH:mm:ss.SSS} [%ip] [%tid] %-5level %logger{36} - %msg%n"/>

    <appender name="CONSOLE" class="ch.qos.logback.core.ConsoleAppender">
        <encoder>
            <pattern>${r"${PATTERN}"}</pattern>
        </encoder>
    </appender>

    <appender name="FILE" class="ch.qos.logback.core.rolling.RollingFileAppender">
        <file>${r"${felix.home}"}/logs/vcore.log</file>
        <rollingPolicy class="ch.qos.logback.core.rolling.TimeBasedRollingPolicy">
            <fileNamePattern>${r"${felix.home}"}/logs/vcore.%d{yyyy-MM-dd}.log</fileNamePattern>
            <maxHistory>${logmaxhistory}</maxHistory>
        </rollingPolicy>
        <encoder>
            <pattern>${r"${PATTERN}"}</pattern>
            <charset>UTF-8</charset>
        </encoder>
    </appender>

<#list packageLevel as pkg>
    <logger name="${pkg.name}" level="${pkg.level}"/>
</#list>

    <root level="${rootPackage}">
        <appender-ref ref="CONSOLE"/>
        <appender-ref ref="FILE"/>
    </root>
</configuration>
