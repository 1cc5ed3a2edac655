/*
 * Unchecked exception that Spring MVC answers with an HTTP 400 response when it escapes a handler
 * method.
 */
package ch.sbb.tms.pas.controller;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class NoVerkehrsplanHashException extends RuntimeException {

}
