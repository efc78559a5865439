/*
 * Runs one scan request: it reads the file argument from the parsed command line and passes it to
 * the engine's submitScanDevops with a new in-memory output stream. The engine's int result is
 * returned as is.
 */
package com.torbetix.greenlight.tools.scanner;

import com.torbetix.greenlight.interfaces.scanner.IApiEngine;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;
import com.torbetix.greenlight.util.scanner.GetParsedArguments;

import java.io.ByteArrayOutputStream;

import net.sourceforge.argparse4j.inf.Namespace;

class Controller {
	private final IApiEngine engine;
	private final GetParsedArguments getParsedArgs;
	
	public Controller(
		IApiEngine apiEngine, GetParsedArguments args)
	{
		this.engine = apiEngine;
		this.getParsedArgs = args;
	}
	
	public int getResults() {
		Namespace parsedArgs = this.getParsedArgs.getParsedArgs();
		final String binaryName =
			parsedArgs.getString(StringArgKeys.FILE_ARG_KEY.longName);
		
		return this.engine.submitScanDevops(
			binaryName, new ByteArrayOutputStream());
	}
}
