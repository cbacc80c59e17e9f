package app.rs4;

import logging.Logger2;

/**
 * Base of the RS4/NF2 chip engines. The tags, jobs and UART parsers log through its static logger.
 */
public abstract class BasicChip implements TagCallback, BlockProvider
{
	public static Logger2 logger = new Logger2();

	public static void setLogger(Logger2 l) { logger = l; }
}
