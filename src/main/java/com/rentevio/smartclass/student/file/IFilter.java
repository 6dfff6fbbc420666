/*
 * Passes a search keyword to a file list, as LocalFileViewFragment does.
 */
package com.rentevio.smartclass.student.file;

interface IFilter {
    void setFilter(String kw);
}
