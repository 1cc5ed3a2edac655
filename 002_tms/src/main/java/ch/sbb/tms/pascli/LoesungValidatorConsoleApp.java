/*
 * Command line tool that reads a traffic plan and a solution from JSON files, validates the
 * solution with LoesungValidierung and prints the result as indented JSON on stdout. main
 * activates the cli profile and parses the two file options. It then redirects stdout to a
 * discarded buffer and stderr to a capture buffer while Spring starts. run restores both streams.
 * It treats any captured stderr output as a startup failure and otherwise does the validation. All
 * failures end the process with exit code -1.
 */
package ch.sbb.tms.pascli;

import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;
import ch.sbb.tms.pas.service.LoesungValidierung;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import sun.misc.Unsafe;

@Import(LoesungValidierung.class)
public class LoesungValidatorConsoleApp implements CommandLineRunner {

	@Autowired
	private ConfigurableApplicationContext context;
	
	@Autowired
	private LoesungValidierung validator;
	
	private ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();
	
	@SuppressWarnings("Duplicates")
	public static void main(String[] args) {
		// The profile has to be set before SpringApplication.run so it applies to this context.
		System.setProperty("spring.profiles.active", "cli");
		
		// parse exits the process itself on bad arguments, so filenames is never null afterwards.
		Pair<String, String> filenames = parse(args);
		
		// Redirection has to happen before run so that startup output is captured or discarded.
		disableOutput();
		
		try {
			// The two paths are passed as application arguments, and run receives them in the same
			// order: problem instance first, then solution.
			SpringApplication.run(LoesungValidatorConsoleApp.class, filenames.getLeft(), filenames.getRight()).close();
		} catch (Exception e) {
			// Uses the saved stream, since System.err may still point at the capture buffer here.
			e.printStackTrace(origErr);
			System.exit(-1);
		}
	}

	@Override
	public void run(String... filenames) {
		enableOutput();
		// Any byte written to stderr during startup counts as failure; the captured text is
		// replayed to the real stderr before exiting with -1.
		byte[] errBytes = errStream.toByteArray();
		if (errBytes.length > 0) {
			System.err.print(new String(errBytes));
			SpringApplication.exit(context);
			System.exit(-1);
		}
		try {
			// Index 0 is the problem instance and index 1 is the solution, as ordered by parse.
			Verkehrsplan vp = mapper.readValue(new File(filenames[0]), Verkehrsplan.class);
			Loesung loesung = mapper.readValue(new File(filenames[1]), Loesung.class);
			LoesungValidierungResultat result = validate(loesung, vp);
			// Only the validation result is printed; stdout is the real stream again at this
			// point.
			System.out.println(mapper.enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(result));
		} catch (Exception e) {
			e.printStackTrace(System.err);
			SpringApplication.exit(context);
			System.exit(-1);
		}
		// On success, the exit code comes from SpringApplication.exit.
		System.exit(SpringApplication.exit(context));
	}

	private static Pair<String, String> parse(String[] args) {
		Options options = new Options();
		// Both problem_instance and solution are required; a missing or unparsable argument prints
		// the usage and exits with -1.
		Option problemInstance = Option.builder("problem_instance").argName("file").hasArg().desc("use given file as problem instance").required().build();
		Option solution = Option.builder("solution").argName("file").hasArg().desc("use given file as solution").required().build();
		options.addOption(problemInstance);
		options.addOption(solution);
		
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine line = parser.parse(options, args);
			// Returns the problem instance file as left and the solution file as right.
			return Pair.of(line.getOptionValue("problem_instance"), line.getOptionValue("solution"));
			
		} catch (Exception exp) {
			// Usage goes to System.out and the parse message to System.err, because the streams
			// are not yet redirected.
			new HelpFormatter().printHelp("validation", options);
			System.err.println(exp.getMessage());
			System.exit(-1);
			// Unreachable after System.exit, but the compiler needs a return value.
			return null;
		}
	}
	
	private LoesungValidierungResultat validate(Loesung loesung, Verkehrsplan vp) {
		// Unlike the stream path, parameters come from the plan, and no request UUID or source is
		// set.
		LoesungValidierungInput input = LoesungValidierungInput.builder().loesung(loesung).verkehrsplan(vp).parameters(vp.getParameters()).build();
		// The critical path graph is computed but discarded; only the left side is returned.
		return validator.validateAndGenerateCriticalPath(input).getLeft();
	}

	/**
	 * These static fields carry the original streams from main to the instance method run, so run
	 * relies on disableOutput having been called first.
	 */
	private static PrintStream origOut;
	private static PrintStream origErr;
	private static ByteArrayOutputStream errStream;
	
	private static void disableOutput() {
		origOut = System.out;
		// Startup output on stdout is dropped entirely rather than kept.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		origErr = System.err;
		errStream = new ByteArrayOutputStream();
		// stderr is kept in errStream so run can detect and replay it.
		System.setErr(new PrintStream(errStream));
		disableIllegalReflectiveAccessWarnings();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void disableIllegalReflectiveAccessWarnings() {
	        try {
	            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
	            // Unsafe is restricted - try to circumvent
	            theUnsafe.setAccessible(true);
	            Unsafe u = (Unsafe) theUnsafe.get(null);
	            Class cls = Class.forName("jdk.internal.module.IllegalAccessLogger");
	            Field logger = cls.getDeclaredField("logger");
	            u.putObjectVolatile(cls, u.staticFieldOffset(logger), null);
	        } catch (Exception e) {
	            // ignore
	        }
	    }
	
	private void enableOutput() {
		// Restores the saved streams; errStream keeps its contents for the check in run.
		System.setOut(origOut);
		System.setErr(origErr);
	}
}
