/*
 * Unchecked exception that Spring MVC answers with HTTP 404 when a handler method throws it.
 */
package ch.sbb.tms.pas.controller;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {

}
