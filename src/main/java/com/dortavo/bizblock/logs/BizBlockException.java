package com.dortavo.bizblock.logs;

import javax.servlet.http.HttpServletRequest;

/**
 * Carries a server-side failure up with the request it happened in.
 */
public class BizBlockException
extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the request is dropped when the exception is serialized.
	 */
	private final transient HttpServletRequest request;

	public BizBlockException(Throwable cause, HttpServletRequest request) {
		super(cause);
		this.request = request;
	}

}
