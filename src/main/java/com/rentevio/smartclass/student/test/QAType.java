/*
 * Question kinds; the answer sheet looks a type up by its constant name.
 */
package com.rentevio.smartclass.student.test;

enum QAType {
    SingleChoice, MultipleChoice, YesNo, Blank, Photo, Vote,
}
