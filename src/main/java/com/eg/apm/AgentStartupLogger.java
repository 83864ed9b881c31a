/*
 * Holds one shared SLF4J logger, named "AgentStartupLogger", for start-up messages.
 */
package com.eg.apm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's start-up log.
 */
public class AgentStartupLogger {

	public static final Logger logger = LoggerFactory.getLogger("AgentStartupLogger");
}
