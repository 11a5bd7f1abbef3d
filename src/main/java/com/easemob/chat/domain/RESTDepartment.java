package com.easemob.chat.domain;

/**
 * A department of the app server's directory, as GetDepartmentsCallback hands it on.
 */
public class RESTDepartment {
}
