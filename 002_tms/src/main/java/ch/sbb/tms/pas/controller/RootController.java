/*
 * Redirects requests for the root path to the Swagger UI page, under a path prefix read from the
 * info.app.name property, so the prefix must match the path the application is served under.
 */
package ch.sbb.tms.pas.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RootController {

	@Value("${info.app.name}")
	private String appName;
	
	@GetMapping("/")
	public void root(HttpServletResponse response) throws IOException {
	    response.sendRedirect("/" + appName + "/swagger-ui.html");
	}
	
}
