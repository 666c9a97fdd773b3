package br.com.miririo.protecaopessoal;
